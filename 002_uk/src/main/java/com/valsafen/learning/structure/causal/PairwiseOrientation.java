package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orients a learned causal graph link by link with a pairwise direction {@link Rule} read from
 * continuous data.
 * <p>
 * Two readings are offered. <b>Within the learned class</b> ({@code reorientAll=false}, the
 * default) keeps the graph's arrows and orients only its undirected links, strongest score first,
 * keeping a direction only if it makes no new collider, its closure stays acyclic and within the
 * knowledge, and the class still extends to a DAG. <b>Re-read everything</b>
 * ({@code reorientAll=true}) keeps only the skeleton and sets every link's direction greedily,
 * links the knowledge forces first, then the rest by score magnitude, skipping directions that
 * the knowledge forbids or that would close a cycle.
 *
 * @see NonGaussianity#pairwiseLikelihoodRatio(double[], double[])
 */
public class PairwiseOrientation {
    
    /**
     * The pairwise rules for deciding the direction of a causal link from two variables.
     */
    public static enum Rule {
        /** the pairwise likelihood ratio */
        LIKELIHOOD_RATIO("likelihood ratio"),
        /** the skewness direction rule */
        SKEW("skew"),
        /** the robust skewness direction rule */
        ROBUST_SKEW("robust skew"),
        /** the R3 rule: which residual departs from the Gaussian */
        R3("R3"),
        /** the FASK left-right rule */
        FASK_LEFT_RIGHT("FASK left-right");
        
        private final String label;
        
        Rule(String label) {
            this.label = label;
        }
        
        /** A short human-readable name for the rule. */
        public String getLabel() {
            return label;
        }

        /**
         * This rule's score for the link between {@code x} and {@code y}: positive when the data
         * support x -> y, negative when they support y -> x, zero when they offer nothing to pick
         * between them. The magnitude is how much the data favour the stronger direction.
         */
        public double score(double[] x, double[] y) {
            switch (this) {
                case LIKELIHOOD_RATIO: return NonGaussianity.pairwiseLikelihoodRatio(x, y);
                case SKEW: return skew(positivelySkewed(x), positivelySkewed(y));
                case ROBUST_SKEW: return robustSkew(positivelySkewed(x), positivelySkewed(y));
                case R3: return r3(NonGaussianity.standardise(x), NonGaussianity.standardise(y));
                case FASK_LEFT_RIGHT: {
                    double[] left = positivelySkewed(x);
                    double[] right = positivelySkewed(y);
                    double[] c = leftRightCorrelations(left, right);
                    return c[0] - c[1];
                }
                default: throw new IllegalStateException("Unknown rule " + this);
            }
        }

        /** This rule's pick of the pair by the sign of its score -- a zero score is undecided. */
        public Direction decide(double[] x, double[] y) {
            double s = score(x, y);
            return s > 0 ? Direction.FORWARD : s < 0 ? Direction.BACKWARD : Direction.UNDECIDED;
        }
    }

    /** The readings of a pair a rule's score can make -- or the absence of one. */
    public static enum Direction {
        FORWARD, BACKWARD, UNDECIDED
    }

    /**
     * What a single link's orientation came to.
     */
    public static enum Outcome {
        /** the direction taken is the one the rule's score favours */
        RULE,
        /** the direction taken goes against the rule's score */
        AGAINST_RULE,
        /** the knowledge fixed the direction */
        KNOWLEDGE,
        /** the rule scored the link inside the undecided margin */
        UNDECIDED,
        /** the link has no direction in the result */
        DROPPED
    }
    
    /**
     * The reading of one link's orientation.
     */
    public static final class Decision {
        private final String from;
        private final String to;
        private final double score;
        private final Outcome outcome;
        
        Decision(String from, String to, double score, Outcome outcome) {
            this.from = from;
            this.to = to;
            this.score = score;
            this.outcome = outcome;
        }
        
        /** The link's tail in the returned graph. */
        public String getFrom() {
            return from;
        }
        
        /** The link's head in the returned graph. */
        public String getTo() {
            return to;
        }
        
        /** The rule's score for the direction the result took -- positive when the data favoured it, negative when they favoured the other way. */
        public double getScore() {
            return score;
        }
        
        /** How this link's direction was decided. */
        public Outcome getOutcome() {
            return outcome;
        }
        
        @Override
        public String toString() {
            return from + (outcome == Outcome.DROPPED ? " x " : " -> ") + to + " (" + outcome + ", " + score + ")";
        }
    }
    
    private final MixedDataset data;
    private final Rule rule;
    private final Knowledge knowledge;
    private boolean reorientAll;
    private double undecidedMargin;
    private final List<Decision> decisions = new ArrayList<>();
    
    /**
     * Creates an orienter over the given data with the given direction rule and knowledge.
     * @param data the columns to read each link against -- every variable must be numeric
     * @param rule the rule for deciding each link's direction
     * @param knowledge required and forbidden links to honour, or null for none
     */
    public PairwiseOrientation(MixedDataset data, Rule rule, Knowledge knowledge) {
        data.requireAllNumeric("Pairwise orientation (" + rule.getLabel() + ")");
        this.data = data;
        this.rule = rule;
        this.knowledge = knowledge == null ? Knowledge.none(data.getVariableCount()) : knowledge;
    }
    
    /**
     * Whether to re-set every link's direction against the data rather than keep the directions
     * the learner already chose.
     * @param reorientAll true to re-read every link
     * @return this
     */
    public PairwiseOrientation withReorientAll(boolean reorientAll) {
        this.reorientAll = reorientAll;
        return this;
    }

    /**
     * How large a score's magnitude must be for the data to commit to a direction. Within the
     * learned class, an open link scoring inside this margin is not oriented by the rule; any
     * link scoring inside it that the knowledge does not force is reported
     * {@link Outcome#UNDECIDED}. Zero is the default.
     * @param margin the magnitude from zero a score must exceed to commit
     * @return this
     */
    public PairwiseOrientation withUndecidedMargin(double margin) {
        this.undecidedMargin = Math.abs(margin);
        return this;
    }
    
    /**
     * Orients the given graph with the rule and the knowledge and returns the result, recording a
     * {@link Decision} for each link read.
     * @param graph the learned graph over exactly the data's variables, in the same order
     * @return the orientation
     */
    public CausalGraph orient(CausalGraph graph) {
        // The graph's variables must match the data's name for name and in order, because links
        // are read by index into the data's columns.
        if (!graph.getVariableNames().equals(data.getVariableNames())) {
            throw new IllegalArgumentException("The graph's variables " + graph.getVariableNames() + " are not the data's " + data.getVariableNames());
        }
        // Decisions from an earlier run are dropped so getDecisions and count describe only this
        // run.
        decisions.clear();
        CausalGraph result;
        List<double[]> links;
        if (reorientAll) { //read every link, greedy from those the rule is surest of
            // Starting from an empty graph keeps only the skeleton: every link is re-read, and
            // none of the learner's arrows survive.
            result = new CausalGraph(graph.getVariableNames());
            links = new ArrayList<>();
            for (int[] edge : graph.edgeList()) {
                // Each entry is {a, b, score}; indices travel as doubles so one sort can order the
                // whole list by score magnitude.
                links.add(new double[] {edge[0], edge[1], rule.score(data.getContinuousColumn(edge[0]), data.getContinuousColumn(edge[1]))});
            }
            sortByMagnitude(links);
            greedy(result, links);
        } else { //keep the learner's arrows, set only the directions it left open, in the learned class
            requireOrientable(graph);
            links = openLinks(graph, data, rule); //the rule scores the links once, not per insertion
            ClassOrientation within = orientWithinClass(graph, links, knowledge, undecidedMargin);
            // Null means no DAG inside the oriented class satisfies the knowledge.
            result = GraphTransforms.cpdagToDag(within.graph, knowledge); //extend the oriented class to a DAG the knowledge permits
            if (result == null) { //the knowledge cannot be met inside the learned class
                // The fallback starts from the class-oriented graph, so directions already set
                // there are kept and greedy only fills the links still undirected.
                result = new CausalGraph(within.graph);
                greedy(result, links);
            }
        }
        // Decisions are recorded for the scored links only; in the within-class reading the
        // learner's own arrows get none.
        for (double[] link : links) {
            decisions.add(classify(result, (int) link[0], (int) link[1], link[2]));
        }
        return result;
    }
    
    /**
     * What each link's orientation came to the last time {@link #orient(CausalGraph)} ran.
     * @return the decisions
     */
    public List<Decision> getDecisions() {
        // A copy is wrapped, so a later run clearing the list leaves a caller's earlier view
        // intact.
        return Collections.unmodifiableList(new ArrayList<>(decisions));
    }
    
    /**
     * How many links ended with the given outcome in the last orientation run.
     * @param outcome the outcome to count
     * @return the number of links
     */
    public int count(Outcome outcome) {
        int n = 0;
        for (Decision decision : decisions) {
            if (decision.getOutcome() == outcome) {
                n++;
            }
        }
        return n;
    }
    
    /**
     * The rule this orienter reads the data with.
     * @return the rule
     */
    public Rule getRule() {
        return rule;
    }
    
    /**
     * Standardises a column and flips its sign where needed so that its skewness is not negative.
     * @param column the column
     * @return the positively skewed column
     */
    public static double[] positivelySkewed(double[] column) {
        double[] z = NonGaussianity.standardise(column);
        // Flipping the sign makes the skew rules compare columns on a common footing; for
        // instance, a column with skewness -0.8 becomes one with +0.8.
        if (NonGaussianity.skewness(z) < 0) {
            for (int i = 0; i < z.length; i++) {
                z[i] = -z[i];
            }
        }
        return z;
    }
    
    /**
     * The FASK left-right statistics: the correlation of x and y where x is positive, and where y
     * is positive.
     * @param x the first column
     * @param y the second column
     * @return {left, right}, and the difference between them is the rule's direction score
     */
    static double[] leftRightCorrelations(double[] x, double[] y) {
        // Each correlation is taken over only the rows where the third argument, x or then y, is
        // positive.
        return new double[] {NonGaussianity.correlationWherePositive(x, y, x), NonGaussianity.correlationWherePositive(x, y, y)};
    }
    
    /** The graph's undirected links, each with the rule's score, strongest first. */
    static List<double[]> openLinks(CausalGraph graph, MixedDataset data, Rule rule) {
        List<double[]> open = new ArrayList<>();
        for (int[] edge : graph.edgeList()) {
            if (graph.isUndirected(edge[0], edge[1])) {
                double r = rule.score(data.getContinuousColumn(edge[0]), data.getContinuousColumn(edge[1]));
                open.add(new double[] {edge[0], edge[1], r});
            }
        }
        sortByMagnitude(open);
        return open;
    }
    
    /** The graph reached by orienting open links inside the learned class, and how many the data settled. */
    static final class ClassOrientation {
        final CausalGraph graph;
        final int applied;
        /** the smallest score magnitude among the applied directions, or zero when none was applied */
        final double weakestApplied;
        
        ClassOrientation(CausalGraph graph, int applied, double weakestApplied) {
            this.graph = graph;
            this.applied = applied;
            this.weakestApplied = weakestApplied;
        }
    }
    
    /**
     * Orients the open links inside the learned class, down the strength-sorted list: a link
     * still undirected and scoring outside the margin takes the rule's direction if the knowledge
     * permits it, it makes no collider, and its closure stays acyclic, keeps the knowledge and
     * still extends to a DAG.
     */
    static ClassOrientation orientWithinClass(CausalGraph graph, List<double[]> open, Knowledge knowledge, double undecidedMargin) {
        int applied = 0;
        double weakest = Double.POSITIVE_INFINITY;
        for (double[] link : open) {
            int a = (int) link[0];
            int b = (int) link[1];
            // An earlier applied direction's Meek closure may already have oriented this link, so
            // it is skipped rather than read twice.
            if (graph.isUndirected(a, b)) { //an earlier link's closure can pin this one
                // A score exactly at the margin counts as undecided, so with the default margin of
                // zero a zero score is never applied.
                if (Math.abs(link[2]) <= undecidedMargin) {
                    continue;
                }
                // A zero score only reaches here when the margin is negative, which
                // withUndecidedMargin rules out by taking the absolute value.
                int from = link[2] >= 0 ? a : b;
                int to = from == a ? b : a;
                if (permitted(knowledge, from, to)) {
                    // The direction is tried on a copy so that a rejected trial leaves the working
                    // graph untouched.
                    CausalGraph trial = new CausalGraph(graph);
                    trial.addDirected(from, to);
                    if (!makesCollider(trial, from, to)) {
                        // Closure runs only after the collider check, so that check sees the
                        // single new arrow and not the ones it propagates.
                        GraphTransforms.meekClosure(trial);
                        // Each accepted step must still extend to a DAG, which keeps the final
                        // cpdagToDag call able to succeed under the knowledge.
                        if (!trial.hasDirectedCycle() && !carriedAgainstKnowledge(graph, trial, knowledge) && GraphTransforms.cpdagToDag(trial, knowledge) != null) {
                            graph = trial;
                            applied++;
                            weakest = Math.min(weakest, Math.abs(link[2]));
                        }
                    }
                }
            }
        }
        // Infinity stays internal; with nothing applied the weakest magnitude is reported as zero.
        return new ClassOrientation(graph, applied, applied == 0 ? 0 : weakest);
    }

    /** Whether the knowledge allows from -> to and does not require to -> from. */
    private static boolean permitted(Knowledge knowledge, int from, int to) {
        // Both parts are needed, since a pair can be allowed one way while the knowledge requires
        // the other.
        return knowledge.isAllowed(from, to) && !knowledge.isRequired(to, from);
    }

    /**
     * Whether an undirected link of {@code before} became, in {@code after}, an arrow the
     * knowledge does not permit.
     */
    private static boolean carriedAgainstKnowledge(CausalGraph before, CausalGraph after, Knowledge knowledge) {
        // Only links undirected before the trial are checked, because Meek closure can orient
        // links besides the one tried.
        for (int[] edge : before.edgeList()) {
            int a = edge[0];
            int b = edge[1];
            if (!before.isUndirected(a, b)) {
                continue;
            }
            if ((after.isDirected(a, b) && !permitted(knowledge, a, b))
                    || (after.isDirected(b, a) && !permitted(knowledge, b, a))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the arrow from -> to forms a collider: another arrow into to from a node not adjacent to from. */
    private static boolean makesCollider(CausalGraph graph, int from, int to) {
        for (int other = 0; other < graph.size(); other++) {
            // An arrow into to from a node adjacent to from forms a shielded triple, not a
            // collider, so it is not counted.
            if (other != from && graph.isDirected(other, to) && !graph.isAdjacent(other, from)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Orients each link not yet directed, links the knowledge forces first: in the direction the
     * score favours, else the other way, skipping directions the knowledge forbids or that would
     * close a cycle. A link neither direction fits is left out of the graph.
     */
    private void greedy(CausalGraph graph, List<double[]> links) {
        List<double[]> ordered = new ArrayList<>(); //links the knowledge forces first, then the rest
        for (double[] link : links) {
            if (forcedDirection((int) link[0], (int) link[1]) != null) {
                ordered.add(link);
            }
        }
        for (double[] link : links) {
            if (forcedDirection((int) link[0], (int) link[1]) == null) {
                ordered.add(link);
            }
        }
        for (double[] link : ordered) {
            int a = (int) link[0];
            int b = (int) link[1];
            // Links already carrying an arrow, from the within-class step or an earlier link in
            // this loop, are left as they are.
            if (graph.isDirected(a, b) || graph.isDirected(b, a)) {
                continue;
            }
            boolean forward = link[2] >= 0; //a -> b
            // The direction the score favours is tried first, so a zero score tries a -> b first.
            int[][] candidates = forward ? new int[][] {{a, b}, {b, a}} : new int[][] {{b, a}, {a, b}};
            // The undirected link is removed before trying, so when neither direction is permitted
            // and acyclic the link leaves the graph.
            graph.removeEdge(a, b);
            for (int[] c : candidates) {
                if (permitted(knowledge, c[0], c[1]) && !graph.wouldCreateCycle(c[0], c[1])) {
                    graph.addDirected(c[0], c[1]);
                    break;
                }
            }
        }
    }
    
    /**
     * The direction the knowledge fixes a pair to, or null when it leaves it to the rule.
     */
    private int[] forcedDirection(int a, int b) {
        boolean forward = permitted(knowledge, a, b);
        boolean backward = permitted(knowledge, b, a);
        // When neither direction is permitted, the link is unforced and reaches greedy, which then
        // drops it.
        if (forward == backward) { //both or neither permitted: nothing forced
            return null;
        }
        return forward ? new int[] {a, b} : new int[] {b, a};
    }
    
    /**
     * Reads how a link came out in the result into a decision, with the score signed for the
     * direction taken.
     */
    private Decision classify(CausalGraph result, int a, int b, double score) {
        String nameA = data.getVariableName(a);
        String nameB = data.getVariableName(b);
        if (!result.isDirected(a, b) && !result.isDirected(b, a)) {
            return new Decision(nameA, nameB, score, Outcome.DROPPED);
        }
        boolean forward = result.isDirected(a, b);
        // If a = X, b = Y and the score is -2, the result Y -> X gives drawn = 2, read as
        // following the rule.
        double drawn = forward ? score : -score; //score > 0 votes a -> b, so drawn is the score for the direction taken
        String from = forward ? nameA : nameB;
        String to = forward ? nameB : nameA;
        Outcome outcome;
        // Knowledge is checked first, so a forced link is reported KNOWLEDGE whatever its score.
        if (forcedDirection(a, b) != null) {
            outcome = Outcome.KNOWLEDGE;
        } else if (Math.abs(score) <= undecidedMargin) {
            outcome = Outcome.UNDECIDED;
        } else {
            outcome = drawn > 0 ? Outcome.RULE : Outcome.AGAINST_RULE;
        }
        return new Decision(from, to, drawn, outcome);
    }
    
    /**
     * Sorts links by the magnitude of their score, {@code [2]}, largest first.
     */
    private static void sortByMagnitude(List<double[]> links) {
        // Negating the magnitude sorts largest first; List.sort is stable, so ties keep their
        // edge-list order.
        links.sort(Comparator.comparingDouble(e -> -Math.abs(e[2])));
    }
    
    /**
     * Rejects a graph with a link that is not a directed or undirected edge, or whose arrows
     * already form a cycle.
     */
    private static void requireOrientable(CausalGraph graph) {
        for (int[] edge : graph.edgeList()) {
            int i = edge[0];
            int j = edge[1];
            byte atI = graph.markAt(j, i);
            byte atJ = graph.markAt(i, j);
            // Mark 3 and bidirected links cannot be read as directed or undirected, so the
            // within-class reading refuses them up front.
            if (atI == 3 || atJ == 3 || graph.isBidirected(i, j)) {
                throw new IllegalArgumentException("The link " + graph.getName(i) + " " + graph.edgeToken(i, j) + " " + graph.getName(j)
                        + " is not a directed or undirected edge. Pairwise orientation of only the open links needs a graph of directed and undirected edges; orient every link instead to read this graph as a skeleton.");
            }

        }
        if (graph.hasDirectedCycle()) {
            throw new IllegalArgumentException("The graph's arrows already form a cycle, so orienting its open links cannot give a DAG; orient every link instead.");
        }
    }
    
    /** The skewness direction rule, computed on positively skewed columns. */
    private static double skew(double[] x, double[] y) {
        double rho = NonGaussianity.correlation(x, y);
        double sum = 0;
        for (int i = 0; i < x.length; i++) {
            sum += x[i] * x[i] * y[i] - x[i] * y[i] * y[i];
        }
        // Math.max keeps an empty column from dividing by zero; the sum is zero then, so the score
        // is zero.
        return rho * sum / Math.max(1, x.length);
    }
    
    /** The robust skewness direction rule, computed on positively skewed columns. */
    private static double robustSkew(double[] x, double[] y) {
        double rho = NonGaussianity.correlation(x, y);
        double sum = 0;
        for (int i = 0; i < x.length; i++) {
            sum += skewNonlinearity(x[i]) * y[i] - x[i] * skewNonlinearity(y[i]);
        }
        return rho * sum / Math.max(1, x.length);
    }
    
    /** The robust skewness rule's nonlinearity: log cosh(u) for positive u, computed stably; zero on zero and below. */
    private static double skewNonlinearity(double u) {
        if (u <= 0) {
            return 0;
        }
        // log cosh u = u + log(1 + e^(-2u)) - log 2 avoids overflow of cosh for large u; at u = 0
        // it gives 0.
        return u + Math.log1p(Math.exp(-2 * u)) - Math.log(2);
    }
    
    /** The R3 rule: the non-Gaussianity of x and of y's residual on x, less that of y and of x's residual on y. */
    private static double r3(double[] x, double[] y) {
        double rho = NonGaussianity.correlation(x, y);
        double[] residualYonX = new double[x.length];
        double[] residualXonY = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            // On standardised columns rho is the regression slope, so these are the least-squares
            // residuals.
            residualYonX[i] = y[i] - rho * x[i];
            residualXonY[i] = x[i] - rho * y[i];
        }
        // A positive score means x and y's residual depart more from the Gaussian than y and x's
        // residual do.
        return andersonDarling(x) + andersonDarling(residualYonX) - (andersonDarling(y) + andersonDarling(residualXonY));
    }
    
    /** The Anderson-Darling statistic of a column's standardisation against the standard Gaussian; zero for an empty column. */
    static double andersonDarling(double[] column) {
        double[] z = NonGaussianity.standardise(column);
        if (z.length == 0) {
            return 0;
        }
        double[] p = new double[z.length];
        for (int i = 0; i < z.length; i++) {
            p[i] = Statistics.normalCdf(z[i]);
        }
        return Statistics.uniformAndersonDarling(p);
    }
    
}

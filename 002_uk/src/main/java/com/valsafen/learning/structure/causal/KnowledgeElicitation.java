package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Suggests questions about undetermined edges of a learned graph, ranked by how
 * many other edges each answer would settle.
 */
public class KnowledgeElicitation {
    
    private final CausalGraph graph;
    private final Score score;
    private final Knowledge knowledge;
    
    /**
     * Uses no score and no knowledge.
     * @param graph 
     */
    public KnowledgeElicitation (CausalGraph graph) {
        // Without knowledge nothing is required, so every undetermined edge can become a question,
        // and without a score every score difference is 0.
        this (graph, null, Knowledge.none(graph.size()));
    }
    
    /**
     * 
     * @param graph
     * @param score used to rank questions; may be {@code null}
     * @param knowledge 
     */
    public KnowledgeElicitation (CausalGraph graph, Score score, Knowledge knowledge) {
        this.graph = graph;
        this.score = score;
        this.knowledge = knowledge;
    }
    
    /**
     * The marks an edge between two nodes would have after an answer.
     * Mark codes: 1 is a tail, 2 an arrow, 3 a circle.
     */
    public static final class MarkChange {
        
        private final int a;
        private final int b;
        private final byte markAtA;
        private final byte markAtB;
        
        MarkChange (int a, int b, byte markAtA, byte markAtB) {
            this.a = a;
            this.b = b;
            this.markAtA = markAtA;
            this.markAtB = markAtB;
        }
        
        public int getA () {
            return a;
        }
        
        public int getB () {
            return b;
        }
        
        public byte getMarkAtA () {
            return markAtA;
        }
        
        public byte getMarkAtB () {
            return markAtB;
        }
        
        /**
         * 
         * @return True if no circle remains at either end.
         */
        public boolean isDetermined () {
            // A tail or an arrow at both ends counts as determined, so a bidirected edge with
            // arrows at both ends also counts as settled.
            return !(markAtA == 3 || markAtB == 3);
        }
    }
    
    /**
     * A question about the direction of one undetermined edge, with the mark
     * changes that each possible answer would cause.
     * <p>
     * Forward direction is from -&gt; to.<br>
     * Backward direction is to -&gt; from.
     */
    public static class Question {
        
        private final int from;
        private final int to;
        private final String fromName;
        private final String toName;
        /** Changes if the answer is the forward direction */
        private final List<MarkChange> forwardMarks;
        /**
         * Changes if the answer is the backward direction
         * {@link #getBackwardMarks()} 
         */
        private final List<MarkChange> backwardMarks;
        /**
         * Changes if the edge is answered as confounded.
         */
        private final List<MarkChange> confoundedMarks;
        /**
         * Edges fully oriented by the forward answer, i.e. two vertices.
         * First is parent, second is child.
         */
        private final List<int[]> forwardOrients;
        /**
         * Edges fully oriented by the backward answer, i.e. two vertices.
         * First is parent, second is child.
         */
        private final List<int[]> backwardOrients;
        /**
         * Local score of from -&gt; to minus local score of to -&gt; from, given the current parents.
         * {@link #getScoreDifference()} 
         */
        private final double scoreDifference;
        
        /**
         * 
         * @param from
         * @param to
         * @param fromName
         * @param toName
         * @param forwardMarks
         * @param backwardMarks
         * @param confoundedMarks
         * @param scoreDifference 
         */
        Question (int from, int to, String fromName, String toName, List<MarkChange> forwardMarks, List<MarkChange> backwardMarks, List<MarkChange> confoundedMarks, double scoreDifference) {
            // The lists are wrapped, not copied, so a caller that keeps the list it passed in can
            // still change what the question reports.
            this.confoundedMarks = Collections.unmodifiableList(confoundedMarks);
            this.from = from;
            this.to = to;
            this.fromName = fromName;
            this.toName = toName;
            this.forwardMarks = Collections.unmodifiableList(forwardMarks);
            this.backwardMarks = Collections.unmodifiableList(backwardMarks);
            // Only tail-to-arrow pairs count as oriented; a change to arrows at both ends is
            // counted by the consequences methods but never appears here.
            this.forwardOrients = Collections.unmodifiableList(orientsIn(forwardMarks));
            this.backwardOrients = Collections.unmodifiableList(orientsIn(backwardMarks));
            this.scoreDifference = scoreDifference;
        }
        
        /**
         * Each entry is {parent, child} whichever end the change calls a, so a change with an
         * arrow at a and a tail at b gives {b, a}.
         */
        private static List<int[]> orientsIn (List<MarkChange> changes) {
            List<int[]> orients = new ArrayList<>();
            for (MarkChange change : changes) {
                // tail at a, arrow at b: a -> b
                if (change.getMarkAtA() == 1 && change.getMarkAtB() == 2) {
                    orients.add(new int[] {change.getA(), change.getB()});
                } else if (change.getMarkAtA() == 2 && change.getMarkAtB() == 1) {
                    orients.add(new int[] {change.getB(), change.getA()});
                }
            }
            return orients;
        }
        
        /**
         * 
         * @return Changes if the answer is the forward direction
         * @see #getBackwardMarks() 
         */
        public List<MarkChange> getForwardMarks () {
            return forwardMarks;
        }
        
        /**
         * 
         * @return Changes if the answer is the backward direction
         * @see #getForwardMarks() 
         */
        public List<MarkChange> getBackwardMarks () {
            return backwardMarks;
        }
        
        /**
         * 
         * @return Changes if the edge is answered as confounded
         */
        public List<MarkChange> getConfoundedMarks () {
            return confoundedMarks;
        }
        
        /**
         * How many of the changed edges are left with at least one circle after
         * the forward answer. Equals {@link #getForwardMarks()}.size() 
         * minus {@link #getForwardConsequences()}.
         * @return Non-negative value.
         */
        public int getForwardNarrowed () {
            // For example, 5 forward changes of which 3 are determined give 2 narrowed edges.
            return forwardMarks.size() - getForwardConsequences();
        }
        
        /**
         * How many of the changed edges are left with at least one circle after
         * the backward answer. Equals {@link #getBackwardMarks()}.size() 
         * minus {@link #getBackwardConsequences()}.
         * @return Non-negative value.
         */
        public int getBackwardNarrowed () {
            return backwardMarks.size() - getBackwardConsequences();
        }
        
        public int getFrom () {
            return from;
        }
        
        public int getTo () {
            return to;
        }
        
        /**
         * 
         * @return How many edges are determined if the forward direction is correct
         * @see #getBackwardConsequences() 
         */
        public int getForwardConsequences () {
            return determinedIn(forwardMarks);
        }
        
        /**
         * 
         * @return How many edges are determined if the backward direction is correct
         * @see #getForwardConsequences() 
         */
        public int getBackwardConsequences () {
            return determinedIn(backwardMarks);
        }
        
        private static int determinedIn (List<MarkChange> changes) {
            int determined = 0;
            for (MarkChange change : changes) {
                if (change.isDetermined()) {
                    determined++;
                }
            }
            return determined;
        }
        
        /**
         * 
         * @return Edges fully oriented by the forward answer, i.e. two vertices.
         * First is parent, second is child.
         */
        public List<int[]> getForwardOrients () {
            return forwardOrients;
        }
        
        /**
         * 
         * @return Edges fully oriented by the backward answer, i.e. two vertices.
         * First is parent, second is child.
         */
        public List<int[]> getBackwardOrients () {
            return backwardOrients;
        }
        
        /**
         * Maximum of forward and backward consequences: how many extra edges get settled in the best case.
         * @return Non-negative value.
         */
        public int getLeverage () {
            // For example, forward 4 and backward 1 give a leverage of 4 and a guaranteed leverage
            // of 1.
            return Math.max(getForwardConsequences(), getBackwardConsequences());
        }
        
        /**
         * Minimum of forward and backward consequences: how many extra edges get settled regardless of which direction the answer turns out to be.
         * @return Non-negative value, bounded by {@link #getLeverage()}.
         */
        public double getScoreDifferenceDummy() {
            return 0;
        }
        
        public int getGuaranteedLeverage () {
            return Math.min(getForwardConsequences(), getBackwardConsequences());
        }
        
        /**
         * @return Local score of from -&gt; to minus local score of to -&gt; from, given the current parents;
         * 0 without a score or with a score-equivalent one
         * @see #getGuaranteedLeverage()
         * @see #getLeverage()
         */
        public double getScoreDifference() {
            return scoreDifference;
        }
        
        public String asQuestion () {
            return "Does " + fromName + " cause " + toName + ", "
                    + "or " + toName + " cause " + fromName + "?";
        }
        
        /**
         * 
         * @return A human-readable sentence based off {@link #getLeverage()} and {@link #getGuaranteedLeverage()}
         */
        public String consequence () {
            int guaranteed = getGuaranteedLeverage();
            int best = getLeverage();
            // The narrowed counts and the determined counts are worded separately, so the sentence
            // can report, for example, that up to 3 edges are determined and that 1 to 2 more are
            // narrowed.
            int leastNarrowed = Math.min(getForwardNarrowed(), getBackwardNarrowed());
            int mostNarrowed = Math.max(getForwardNarrowed(), getBackwardNarrowed());
            String alsoNarrows;
            // When no answer leaves a changed edge open, nothing is appended about narrowing.
            if (mostNarrowed == 0) {
                alsoNarrows = "";
            } else if (leastNarrowed == mostNarrowed) {
                alsoNarrows = " It also narrows " + mostNarrowed
                        + (mostNarrowed == 1 ? " other edge without settling it." : " other edges without settling them.");
            } else if (leastNarrowed == 0) {
                alsoNarrows = " It narrows up to " + mostNarrowed
                        + (mostNarrowed == 1 ? " other edge" : " other edges")
                        + " without settling them, depending on the answer.";
            } else {
                alsoNarrows = " It also narrows between " + leastNarrowed
                        + " and " + mostNarrowed
                        + " other edges without settling them, depending on the answer.";
            }
            // This is checked before the equality case, so leverage 0 in both directions gives the
            // orients-only wording and never "determines 0 other edges".
            if (best == 0) {
                return "Answering this orients only this edge." + alsoNarrows;
            } else if (guaranteed == best) {
                return "Answering this also determines " + best
                        + (best == 1 ? " other edge." : " other edges.") + alsoNarrows;
            }
            if (guaranteed == 0) {
                return "Answering this determines up to " + best
                        + (best == 1 ? " other edge," : " other edges,")
                        + " depending on the answer." + alsoNarrows;
            }
            return "Answering this also determines between " + guaranteed
                    + " and " + best
                    + " other edges, depending on the answer." + alsoNarrows;
        }
        
        @Override
        public String toString () {
            return asQuestion() + " (" + consequence() + ")";
        }
    }
    
    /**
     * @return All questions, sorted most useful first.
     */
    public List<Question> questions() {
        List<Question> questions = new ArrayList<>();
        // Each edge is listed once as {a, b}, so the same pair is never asked about twice.
        for (int[] edge : graph.edgeList()) {
            int a = edge[0];
            int b = edge[1];
            if (!isUndetermined(a, b)) {
                continue;
            }
            // skip edges whose direction is already required by knowledge
            if (knowledge.isRequired(a, b) || knowledge.isRequired(b, a)) {
                continue;
            }
            questions.add(new Question(
                    a,
                    b,
                    nameOf(a),
                    nameOf(b),
                    consequencesOf(a, b),
                    consequencesOf(b, a),
                    consequencesOfConfounding(a, b),
                    scoreDifference(a, b)));
        }
        // most useful first: guaranteed leverage, then best-case leverage, then magnitude of score difference
        Collections.sort(questions, (x, y) -> {
            // The comparison is reversed (y before x) so that larger values sort first.
            int byLeverage = Integer.compare(y.getGuaranteedLeverage(), x.getGuaranteedLeverage());
            if (byLeverage != 0) {
                return byLeverage;
            }
            int byBestCase = Integer.compare(y.getLeverage(), x.getLeverage());
            if (byBestCase != 0) {
                return byBestCase;
            }
            // Only the size of the score difference counts, because its sign only says which
            // direction the score prefers.
            return Double.compare(Math.abs(y.getScoreDifference()),
                    Math.abs(x.getScoreDifference()));
        });
        return questions;
    }
    
    /**
     * 
     * @param limit
     * @return <= given limit, if the graph contains enough of undetermined edges
     */
    public List<Question> topQuestions(int limit) {
        List<Question> all = questions();
        // A negative limit makes subList throw; the returned list is a view backed by the full
        // sorted list.
        return all.subList(0, Math.min(limit, all.size()));
    }
    
    /**
     * @return the fraction of edges still undetermined; 0.0 once the graph is fully oriented
     */
    public double undeterminedFraction() {
        int total = graph.getEdgeCount();
        // An empty graph returns 0 here, which avoids dividing by zero.
        if (total == 0) {
            return 0;
        }
        int open = 0;
        for (int[] edge : graph.edgeList()) {
            if (isUndetermined(edge[0], edge[1])) {
                open++;
            }
        }
        return (double) open / total;
    }
    
    private boolean isUndetermined (int a, int b) {
        // 3 is a circle mark
        return graph.markAt(a, b) == 3
                || graph.markAt(b, a) == 3
                || graph.isUndirected(a, b);
    }
    
    private boolean hasCircleMarks () {
        for (int[] edge : graph.edgeList()) {
            if (graph.markAt(edge[0], edge[1]) == 3
                    || graph.markAt(edge[1], edge[0]) == 3) {
                return true;
            }
        }
        return false;
    }
    
    private List<MarkChange> consequencesOf (int from, int to) {
        // The rules are run on a copy, so asking questions never changes the learned graph.
        CausalGraph copy = copyOf(graph);
        // A direction that would close a cycle cannot be the answer, so it yields no changes and a
        // consequence count of 0.
        if (!copy.isAdjacent(from, to) || copy.wouldCreateCycle(from, to)) {
            // not adjacent, or this direction would close a cycle
            return new ArrayList<>();
        }
        // tail at from, arrow at to
        copy.setEdge(from, to, (byte) 1, (byte) 2);
        return changesAfterRules(copy, from, to);
    }
    
    /**
     * @return The mark changes that would follow from answering an edge as confounded, or an empty list when the graph has no circle marks or the edge is not present.
     */
    private List<MarkChange> consequencesOfConfounding (int a, int b) {
        // This is checked before copying, which saves building the graph when there are no circle
        // marks.
        if (!hasCircleMarks()) {
            return new ArrayList<>();
        }
        CausalGraph copy = copyOf(graph);
        if (!copy.isAdjacent(a, b)) {
            return new ArrayList<>();
        }
        // arrows at both ends
        copy.setEdge(a, b, (byte) 2, (byte) 2);
        return changesAfterRules(copy, a, b);
    }
    
    /**
     * Close a copy of the graph after a hypothetical answer and keep, as
     * changes, only THIS graph's (the pre-answer) undetermined edges whose
     * marks differ, excluding the answered edge itself.
     */
    private List<MarkChange> changesAfterRules (CausalGraph copy, int from, int to) {
        List<MarkChange> changes = new ArrayList<>();
        // The circle test uses the pre-answer graph, not the copy.
        if (hasCircleMarks()) {
            // FCI orientation rules, without separating sets
            Map<Long, int[]> noSeparatingSets = Collections.emptyMap();
            new FciOrientation(copy, noSeparatingSets, knowledge, graph.size()).applyRules(copy);
        } else {
            // without circle marks Meek closure propagates the answer
            GraphTransforms.meekClosure(copy);
        }
        for (int[] edge : graph.edgeList()) {
            int a = edge[0];
            int b = edge[1];
            boolean answered = (a == from && b == to) || (a == to && b == from);
            // The answered edge is left out so that the counts mean "other" edges; edges that were
            // already determined before the answer are never counted as changes.
            if (answered || !isUndetermined(a, b)) {
                continue;
            }
            // markAt(x, y) is read as the mark at y's end, so the arguments are swapped to get the
            // mark at a.
            byte nowAtA = copy.markAt(b, a); // read as mark at a.
            byte nowAtB = copy.markAt(a, b); // read as mark at b.
            if (nowAtA != graph.markAt(b, a) || nowAtB != graph.markAt(a, b)) {
                changes.add(new MarkChange(a, b, nowAtA, nowAtB));
            }
        }
        return changes;
    }
    
    /**
     * @return localScore(b, parents of b + a) + localScore(a, parents of a) minus
     * (localScore(a, parents of a + b) + localScore(b, parents of b));
     * 0 without a score or with a score-equivalent one
     */
    private double scoreDifference (int a, int b) {
        // Under a score-equivalent score both directions give the same total, so the difference
        // would be 0 anyway.
        if (score == null || score.isScoreEquivalent()) {
            return 0;
        }
        int[] parentsOfB = parentsIn(graph, b);
        int[] parentsOfA = parentsIn(graph, a);
        // Both totals include the local scores of both nodes, so the other parent sets stay the
        // same and the difference isolates the a-b direction.
        double forward = score.localScore(b, append(parentsOfB, a)) + score.localScore(a,
                parentsOfA);
        double backward = score.localScore(a, append(parentsOfA, b)) + score.localScore(b,
                parentsOfB);
        return forward - backward;
    }
    
    private static int[] parentsIn (CausalGraph graph, int variable) {
        List<Integer> parents = new ArrayList<>();
        for (int other = 0; other < graph.size(); other++) {
            if (other != variable && graph.isDirected(other, variable)) {
                parents.add(other);
            }
        }
        int[] out = new int[parents.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = parents.get(i);
        }
        return out;
    }
    
    private static int[] append (int[] base, int extra) {
        int[] out = new int[base.length + 1];
        System.arraycopy(base, 0, out, 0, base.length);
        out[base.length] = extra;
        return out;
    }
    
    private String nameOf (int variable) {
        List<String> names = graph.getVariableNames();
        // When there are fewer names than nodes, the index is used as the name.
        return variable < names.size() ? names.get(variable) : String.valueOf(variable);
    }
    
    /**
     * Builds a new graph with the same variables and edge marks.
     * @param graph
     * @return 
     */
    private static CausalGraph copyOf (CausalGraph graph) {
        CausalGraph copy = new CausalGraph(graph.getVariableNames());
        for (int[] edge : graph.edgeList()) {
            // setEdge takes the mark at `from` first, while markAt(x, y) gives the mark at y,
            // hence the swapped arguments.
            copy.setEdge(edge[0], edge[1], graph.markAt(edge[1], edge[0]), graph.markAt(edge[0], edge[1]));
        }
        return copy;
    }
}

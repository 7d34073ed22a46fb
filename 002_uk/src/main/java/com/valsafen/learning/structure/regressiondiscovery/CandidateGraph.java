package com.valsafen.learning.structure.regressiondiscovery;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A directed acyclic graph over node ids, as a regression search edits it.
 */
public class CandidateGraph {

    /** Child id to its parent ids, in the order the names were given. */
    private final Map<String, Set<String>> parents = new LinkedHashMap<>();

    /**
     * Only these names can take edges: every edge method looks the child up here and fails on an
     * unknown id.
     */
    public CandidateGraph(Set<String> names) {
        for (String name : names) {
            parents.put(name, new LinkedHashSet<>());
        }
    }

    /**
     * Each parent set is copied, so edits to one graph leave the other alone.
     */
    public CandidateGraph(CandidateGraph other) {
        for (Map.Entry<String, Set<String>> e : other.parents.entrySet()) {
            parents.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
        }
    }

    public Set<String> getNames() {
        // A view of the map's keys, not a copy.
        return parents.keySet();
    }

    public Set<String> getParents(String child) {
        return parents.get(child);
    }

    public boolean hasEdge(String from, String to) {
        return parents.get(to).contains(from);
    }

    public void addEdge(String from, String to) {
        parents.get(to).add(from);
    }

    public void removeEdge(String from, String to) {
        parents.get(to).remove(from);
    }

    /** Whether adding {@code from -> to} would close a directed cycle, that is, whether {@code to} reaches {@code from}. */
    public boolean wouldCreateCycle(String from, String to) {
        // A self-loop counts as a cycle.
        if (from.equals(to)) {
            return true;
        }
        Set<String> seen = new HashSet<>();
        Deque<String> stack = new ArrayDeque<>();
        // Walks from the parents of from up to its ancestors; meeting to means there is already a
        // path to ... -> from.
        stack.push(from);
        while (!stack.isEmpty()) {
            String at = stack.pop();
            if (at.equals(to)) {
                return true;
            }
            // The seen set keeps a shared ancestor from being expanded twice.
            if (seen.add(at)) {
                stack.addAll(parents.get(at));
            }
        }
        return false;
    }

    /** Every edge as {@code [from, to]}. */
    public List<String[]> getEdges() {
        List<String[]> edges = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : parents.entrySet()) {
            for (String parent : e.getValue()) {
                edges.add(new String[]{parent, e.getKey()});
            }
        }
        return edges;
    }
}

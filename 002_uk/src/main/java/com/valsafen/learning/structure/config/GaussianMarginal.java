package com.valsafen.learning.structure.config;

import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.learning.structure.factor.Matrices;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;

/**
 * The joint Gaussian density of a network's free continuous variables, with deterministic formula nodes folded out.
 *
 * <p>Every free node must have a Normal conditional whose mean is affine in its continuous parents and whose variance
 * is constant. Taken in topological order, these give the joint mean and covariance; the density of the observed
 * variables is read off that joint normal, with the latent ones marginalised out.
 *
 * <p>A function that is not affine, or does not evaluate like one, is rejected and no marginal is built.
 */
final class GaussianMarginal {

    /**
     * Relative tolerance for the affine check, scaled by 1 + |value|.
     */
    private static final double AFFINE_TOLERANCE = 1e-9;

    /** The data column of each observed variable, in density order. */
    final int[] columns;

    /** The free nodes that have a data column. */
    final List<String> observed = new ArrayList<String>();

    /** The free nodes without a data column, which are marginalised out. */
    final List<String> latent = new ArrayList<String>();

    /** The formula nodes folded out, in topological order. */
    final List<String> formulas = new ArrayList<String>();

    private final double[] mean;
    private final Matrices.Cholesky cholesky;
    private final double[][] inverse;
    private final double constant;

    private GaussianMarginal(List<String> observed, List<String> latent, int[] columns, double[] mean, double[][] cov) {
        this.observed.addAll(observed);
        this.latent.addAll(latent);
        this.columns = columns;
        this.mean = mean;
        // The covariance must be positive definite for the Cholesky factorisation; if it fails,
        // the exception is caught in of() and no marginal is built.
        this.cholesky = Matrices.cholesky(cov);
        this.inverse = cholesky.inverse();
        // Log normalising constant of a multivariate normal: -0.5 * (d * log(2*pi) + log|cov|).
        this.constant = -0.5 * (mean.length * Math.log(2.0 * Math.PI) + cholesky.logDeterminant());
    }

    /**
     * Builds the marginal, or returns null when the network has a cycle, a free node is not an affine Normal of
     * continuous parents in this network, or the free nodes are not split into both observed and latent ones.
     *
     * @param columnsById the data column position by node id; a free node missing from it is latent
     */
    static GaussianMarginal of(Network network, Map<String, Integer> columnsById) {
        try {

            List<Node> order = topological(network);
            if (order == null) {
                return null;
            }

            // leaves first: a deterministic node whose children are all formula nodes is itself a formula node
            Set<Node> formulaNodes = new HashSet<Node>();
            // Scanning from the end of the topological order sees every child before its parent,
            // so a chain of formula nodes is found in one pass; a deterministic node with no
            // children also counts.
            for (int i = order.size() - 1; i >= 0; i--) {
                Node node = order.get(i);
                if (PerformanceEvaluationExecutor.isDeterministic(node) && formulaNodes.containsAll(node.getChildren())) {
                    formulaNodes.add(node);
                }
            }

            List<String> formulaIds = new ArrayList<String>();
            for (Node node : order) {
                if (formulaNodes.contains(node)) {
                    formulaIds.add(node.getId());
                }
            }

            order = new ArrayList<Node>(order);
            order.removeAll(formulaNodes);

            int n = order.size();
            Map<Node, Integer> index = new HashMap<Node, Integer>();
            for (int i = 0; i < n; i++) {
                index.put(order.get(i), i);
            }

            double[] mu = new double[n];
            double[][] cov = new double[n][n];
            // A fixed seed makes the affine check pick the same test points on every call.
            Random random = new Random(20260930L);

            for (int i = 0; i < n; i++) {

                Node node = order.get(i);
                Affine affine = affine(node, network, random);
                if (affine == null) {
                    return null;
                }

                // parents precede the node in topological order, so their moments are already known
                int[] parents = new int[affine.parents.size()];
                for (int a = 0; a < parents.length; a++) {
                    // Parents are in this network and not formula nodes here, since a formula
                    // node's children are all formula nodes; a parent that is a formula node has
                    // no index and fails with the exception caught below.
                    parents[a] = index.get(affine.parents.get(a));
                }

                double m = affine.intercept;
                for (int a = 0; a < parents.length; a++) {
                    m += affine.slopes[a] * mu[parents[a]];
                }
                mu[i] = m;

                // Covariance with earlier nodes: cov(x_i, x_t) = sum over parents a of slope_a *
                // cov(parent_a, x_t).
                for (int t = 0; t < i; t++) {
                    double c = 0.0;
                    for (int a = 0; a < parents.length; a++) {
                        c += affine.slopes[a] * cov[parents[a]][t];
                    }
                    cov[i][t] = c;
                    cov[t][i] = c;
                }

                // Var = own variance + s' * Cov(parents) * s; e.g. a slope of 2 on a parent with
                // variance 3, plus own variance 1, gives 1 + 4*3 = 13.
                double v = affine.variance;
                for (int a = 0; a < parents.length; a++) {
                    for (int b = 0; b < parents.length; b++) {
                        v += affine.slopes[a] * affine.slopes[b] * cov[parents[a]][parents[b]];
                    }
                }
                cov[i][i] = v;
            }

            // only the observed free nodes get scored, the others are marginalised out
            List<String> observed = new ArrayList<String>();
            List<String> latent = new ArrayList<String>();
            List<Integer> positions = new ArrayList<Integer>();
            List<Integer> columnList = new ArrayList<Integer>();

            for (int i = 0; i < n; i++) {
                String id = order.get(i).getId();
                Integer column = columnsById.get(id);
                if (column == null) {
                    latent.add(id);
                }
                else {
                    observed.add(id);
                    positions.add(i);
                    columnList.add(column);
                }
            }

            // a marginal is only built when there are both observed and latent free nodes
            if (latent.isEmpty() || observed.isEmpty()) {
                return null;
            }

            double[] m = new double[observed.size()];
            double[][] c = new double[observed.size()][observed.size()];
            for (int a = 0; a < m.length; a++) {
                m[a] = mu[positions.get(a)];
                for (int b = 0; b < m.length; b++) {
                    c[a][b] = cov[positions.get(a)][positions.get(b)];
                }
            }

            GaussianMarginal marginal = new GaussianMarginal(observed, latent, columnList.stream().mapToInt(Integer::intValue).toArray(), m, c);
            marginal.formulas.addAll(formulaIds);
            return marginal;
        }
        catch (Exception ex) {
            // any failure means no marginal
            return null;
        }
    }

    /**
     * The joint log-density of one row's observed values, or null when any of them is missing or not a number.
     */
    Double logDensity(List<String> row) {

        double[] d = new double[mean.length];
        for (int a = 0; a < d.length; a++) {
            // A row too short for the column is treated as a missing value.
            if (columns[a] >= row.size()) {
                return null;
            }
            Double x = RangeCodedStates.parseNumber(row.get(columns[a]));
            if (x == null) {
                return null;
            }
            d[a] = x - mean[a];
        }

        double q = 0.0;
        for (int a = 0; a < d.length; a++) {
            double s = 0.0;
            for (int b = 0; b < d.length; b++) {
                s += inverse[a][b] * d[b];
            }
            q += d[a] * s;
        }

        // Gaussian log-density: constant - 0.5 * (x - mu)' * inverse * (x - mu).
        return constant - 0.5 * q;
    }

    private static final class Affine {
        final List<Node> parents;
        final double intercept;
        final double[] slopes;
        final double variance;

        Affine(List<Node> parents, double intercept, double[] slopes, double variance) {
            this.parents = parents;
            this.intercept = intercept;
            this.slopes = slopes;
            this.variance = variance;
        }
    }

    /**
     * The node's Normal conditional as an intercept, slopes on its parents and a constant variance, checked by
     * evaluating it at random parent values.
     *
     * @return null unless the node is exactly of that form
     */
    private static Affine affine(Node node, Network network, Random random) throws Exception {

        // Only simulated continuous-interval nodes can be affine Normals.
        if (node.getType() != Node.Type.ContinuousInterval || !node.isSimulated()) {
            return null;
        }

        List<ExtendedNodeFunction> functions = ClosedFormConditional.functions(node);
        Node[] partitionParents = ClosedFormConditional.partitionParents(node);
        // There must be one function and no partition parents, i.e. one unconditional Normal
        // expression.
        if (functions == null || functions.size() != 1 || partitionParents == null || partitionParents.length != 0) {
            return null;
        }
        if (!"normal".equals(ClosedFormConditional.normalisedName(functions.get(0).getName()))) {
            return null;
        }

        // every parent must be a continuous node of this network
        List<Node> parents = new ArrayList<Node>(node.getParents());
        for (Node parent : parents) {
            if (parent.getNetwork() != network || ClosedFormConditional.isDiscrete(parent)) {
                return null;
            }
        }

        ClosedFormConditional.Bindings bindings = new ClosedFormConditional.Bindings(node);
        com.singularsys.jep.parser.Node[] parameters = bindings.parse(functions.get(0).getParameters());
        // The Normal takes exactly two parameters: the mean and the variance.
        if (parameters.length != 2) {
            return null;
        }

        int k = parents.size();
        double[] at = new double[k];

        double[] base = evaluate(bindings, parents, parameters, at);
        double[] slopes = new double[k];
        // Slopes are found one parent at a time, each by setting that parent to 1 with the others
        // at 0, e.g. f(1) - f(0).
        for (int a = 0; a < k; a++) {
            at[a] = 1.0;
            slopes[a] = evaluate(bindings, parents, parameters, at)[0] - base[0];
            at[a] = 0.0;
        }

        // Three random points (spread about 3) check that the mean is really linear and the
        // variance constant; a product or nonlinear term fails here.
        for (int trial = 0; trial < 3; trial++) {
            double predicted = base[0];
            for (int a = 0; a < k; a++) {
                at[a] = random.nextGaussian() * 3.0;
                predicted += slopes[a] * at[a];
            }
            double[] got = evaluate(bindings, parents, parameters, at);
            double scale = 1.0 + Math.abs(predicted);
            if (Math.abs(got[0] - predicted) > AFFINE_TOLERANCE * scale || Math.abs(got[1] - base[1]) > AFFINE_TOLERANCE * (1.0 + Math.abs(base[1]))) {
                return null;
            }
        }

        // the variance must be positive
        if (!(base[1] > 0.0)) {
            return null;
        }

        return new Affine(parents, base[0], slopes, base[1]);
    }

    private static double[] evaluate(ClosedFormConditional.Bindings bindings, List<Node> parents, com.singularsys.jep.parser.Node[] parameters, double[] at) throws Exception {
        for (int a = 0; a < parents.size(); a++) {
            bindings.variables.get(parents.get(a)).setValue(at[a]);
        }
        return new double[]{ bindings.evaluate(parameters[0]), bindings.evaluate(parameters[1]) };
    }

    /** Kahn's topological sort, or null when the network contains a cycle. */
    private static List<Node> topological(Network network) {
        List<Node> nodes = new ArrayList<Node>(network.getNodeList());
        Map<Node, Integer> remaining = new HashMap<Node, Integer>();
        Deque<Node> ready = new ArrayDeque<Node>();
        for (Node node : nodes) {
            int count = 0;
            for (Node parent : node.getParents()) {
                // Parents from other networks are not counted, so cross-network links do not block
                // the sort.
                if (parent.getNetwork() == network) {
                    count++;
                }
            }
            remaining.put(node, count);
            if (count == 0) {
                ready.add(node);
            }
        }
        List<Node> order = new ArrayList<Node>(nodes.size());
        while (!ready.isEmpty()) {
            Node node = ready.poll();
            order.add(node);
            for (Node child : node.getChildren()) {
                Integer left = remaining.get(child);
                if (left == null) {
                    continue;
                }
                remaining.put(child, left - 1);
                if (left - 1 == 0) {
                    ready.add(child);
                }
            }
        }
        // Nodes left over mean some were never freed, i.e. there is a cycle.
        return order.size() == nodes.size() ? order : null;
    }
}

package com.valsafen.learning.structure.config;

import cern.jet.stat.Gamma;
import cern.jet.stat.Probability;

import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.api.model.State;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.singularsys.jep.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;

/**
 * Closed-form density provider for a node.
 */
abstract class ClosedFormConditional {

   private static final double POINT_TOLERANCE = 1e-6;

   final Node node;

   final int column;

   final Map<String, Integer> columns;

   final Map<String, RangeCodedStates> ranges;

   private ClosedFormConditional(final Node node, final Map<String, Integer> columns, final Map<String, RangeCodedStates> ranges) {
      this.node = node;
      this.column = columns.get(node.getId());
      this.columns = columns;
      this.ranges = ranges;
   }

   /**
    * Density term for the value observed in a record.
    *
    * @param row training record
    * @param mapped parents whose value was mapped onto the nearest range
    * @param clamped parents whose value lay outside the learnt domain
    * @return log term
    * @throws Exception if the closed form cannot be evaluated
    */
   abstract PiecewiseDensity.Term logTerm(final List<String> row, final Set<String> mapped, final Set<String> clamped) throws Exception;

   /**
    * Human readable form of the provider.
    *
    * @return form
    */
   abstract String form();

   /**
    * Builds a provider for a node, or null when the node has no closed form.
    *
    * @param node node
    * @param network network
    * @param columns column of each node
    * @param ranges range coding for continuous nodes
    * @param sampleRow sample record used to prove the provider can score it
    * @return provider
    */
   static ClosedFormConditional of(final Node node, final Network network,
                                   final Map<String, Integer> columns, final Map<String, RangeCodedStates> ranges,
                                   final List<String> sampleRow) {
      try {
         for (final Node parent : node.getParents()) {
            if (!Objects.equals(parent.getNetwork(), network) || !columns.containsKey(parent.getId())) {
               return null;
            }
         }
         // Any exception thrown while building or scoring the sample makes this method return null
         // instead of propagating.
         final ClosedFormConditional form = build(node, network, columns, ranges);
         // score the sample record here, so a provider that cannot evaluate it is rejected
         if (form != null && sampleRow != null) {
            // The term is discarded; the call exists only so an expression or table that cannot
            // score a real record fails here, once, rather than during learning.
            form.logTerm(sampleRow, new HashSet<>(), new HashSet<>());
         }
         return form;
      } catch (Exception ex) {
         return null;
      }
   }

   private static ClosedFormConditional build(final Node node, final Network network,
                                              final Map<String, Integer> columns, final Map<String, RangeCodedStates> ranges) throws Exception {
      final boolean allParentsDiscrete = node.getParents().stream().allMatch(ClosedFormConditional::isDiscrete);
      // A simulated continuous interval node is checked before the discrete test, because
      // isDiscrete rejects it and it would otherwise get no provider.
      if (node.getType() == Node.Type.ContinuousInterval && node.isSimulated()) {
         return ContinuousExpression.build(node, columns, ranges);
      }
      if (!isDiscrete(node)) {
         return null;
      }
      // Only a discrete node with all parents discrete reads its NPT directly; a discrete node
      // with any continuous parent must be a multinomial logit.
      if (allParentsDiscrete) {
         return DiscreteTable.build(node, network, columns, ranges);
      }
      return Logit.build(node, columns, ranges);
   }

   /**
    * Determines whether the node is learnt as a discrete state.
    *
    * @param node node
    * @return flag
    */
   static boolean isDiscrete(final Node node) {
      // Integer interval nodes and any simulated node count as not discrete, even when their
      // states are labelled.
      return node.getType() != Node.Type.ContinuousInterval
         && node.getType() != Node.Type.IntegerInterval && !node.isSimulated();
   }

   /**
    * States of a node.
    *
    * @param node node
    * @return labels
    */
   static List<String> labels(final Node node) {
      final List<String> labels = new ArrayList<>();
      for (final State state : node.getStates()) {
         labels.add(state.getLabel());
      }
      return labels;
   }

   /**
    * State index of a parent in a record, mapping a continuous value to its range.
    * A continuous value outside the learnt domain clamps to the nearest range, and the
    * parent is reported as clamped.
    *
    * @param parent parent
    * @param labels states of the parent
    * @param row record
    * @param mapped collector for parents whose value was mapped onto the nearest range
    * @param clamped collector for parents whose value lay outside the learnt domain
    * @return state index
    * @throws StructureLearningException if the value has no state
    */
   int parentState(final Node parent, final List<String> labels, final List<String> row,
                   final Set<String> mapped, final Set<String> clamped) throws StructureLearningException {
      final String value = row.get(columns.get(parent.getId()));
      // An exact label match wins, so a numeric string that is also a state label is never range
      // mapped.
      final int index = labels.indexOf(value);
      if (index >= 0) {
         return index;
      }
      final RangeCodedStates coding = ranges.get(parent.getId());
      final Double numeric = RangeCodedStates.parseNumber(value);
      if (coding != null && numeric != null) {
         final RangeCodedStates.Mapping mapping = coding.map(numeric);
         (mapping.isClamped() ? clamped : mapped).add(parent.getId());
         return mapping.getIndex();
      }
      throw new StructureLearningException(
         "value '" + value + "' of '" + parent.getId() + "' is not one of its states"
      );
   }

   /**
    * Scores a value of the node on its distribution over the coded states.
    *
    * @param p distribution over the coded states
    * @param stateLabels labels of the coded states
    * @param value observed value
    * @return term
    */
   PiecewiseDensity.Term discreteTerm(final double[] p, final List<String> stateLabels, final String value) {
      // A range-coded node is scored as a density over its ranges, not as a probability, so its
      // terms are comparable with continuous nodes.
      final RangeCodedStates coding = ranges.get(node.getId());
      if (coding != null) {
         Double numeric = RangeCodedStates.parseNumber(value);
         if (numeric == null) {
            final int state = coding.indexOfLabel(value);
            // A value that is a range label rather than a number is scored at that range's
            // midpoint.
            numeric = state >= 0 ? coding.midpoint(state) : null;
         }
         return numeric == null ? PiecewiseDensity.floorTerm() : coding.logDensity(p, numeric);
      }
      final int index = stateLabels.indexOf(value);
      // A value that matches no state scores as probability zero and therefore falls to the floor
      // term.
      return PiecewiseDensity.logProbability(index < 0 ? 0d : p[index]);
   }

   /**
    * Converts a natural-logarithm density to a term, flooring values below the floor or NaN.
    *
    * @param logDensity natural-logarithm density
    * @return term
    */
   static PiecewiseDensity.Term densityTerm(final double logDensity) {
      // Floor is ln(1e-12), about -27.6; a log density below it or NaN becomes the floor term.
      final double floor = Math.log(1e-12d);
      // The negated comparison also sends NaN to the floor, because every comparison with NaN is
      // false.
      if (!(logDensity >= floor)) {
         return PiecewiseDensity.floorTerm();
      }
      return new PiecewiseDensity.Term(logDensity, false);
   }

   /**
    * Treats a point value as a point mass.
    *
    * @param at point value
    * @param x observed value
    * @return term
    */
   static PiecewiseDensity.Term pointTerm(final double at, final double x) {
      // The tolerance is relative above magnitude 1 and absolute below: at 1000 a value within
      // 1e-3 matches, at 0.5 within 1e-6.
      if (Math.abs(x - at) <= POINT_TOLERANCE * Math.max(1d, Math.abs(at))) {
         // A matched point mass has probability one, so its log term is zero.
         return new PiecewiseDensity.Term(0d, false);
      }
      return PiecewiseDensity.floorTerm();
   }

   /**
    * Coded conditional with a node probability table on discrete parents.
    */
   static final class DiscreteTable extends ClosedFormConditional {

      private final List<String> stateLabels;
      private final float[][] npt;
      private final Node[] parents;
      private final List<List<String>> parentLabels = new ArrayList<>();
      private final int[] parentStateCounts;

      private DiscreteTable(final Node node, final Map<String, Integer> columns, final Map<String, RangeCodedStates> ranges,
                            final List<String> stateLabels, final float[][] npt, final Node[] parents) {
         super(node, columns, ranges);
         this.stateLabels = stateLabels;
         this.npt = npt;
         this.parents = parents;
         this.parentStateCounts = new int[parents.length];
         for (int p = 0; p < parents.length; p++) {
            final List<String> labels = labels(parents[p]);
            this.parentLabels.add(labels);
            this.parentStateCounts[p] = labels.size();
         }
      }

      static DiscreteTable build(final Node node, final Network network,
                                 final Map<String, Integer> columns, final Map<String, RangeCodedStates> ranges) throws Exception {
         final ExtendedNode en = node.getLogicNode();
         // a node defined by functions gets its NPT regenerated before it is read
         if (en.getFunctionMode() != 0) {
            network.getLogicNetwork().regenerateNPT(en);
         }
         final CoreBN connBn = network.getLogicNetwork().getConnBN();
         final CoreBNNode coreNode = connBn.getNodeWithAltId(node.getId());
         final CoreBNNodeList coreParents = coreNode.getParentNodes();
         final Node[] parents = new Node[coreParents.size()];
         // Expected column count is the product of parent state counts, e.g. parents with 3 and 4
         // states give 12 columns.
         long expected = 1l;
         for (int p = 0; p < parents.length; p++) {
            // Parents are taken in the order of the core network, which is the order the NPT
            // columns use, not the order node.getParents() returns.
            parents[p] = network.getNode(coreParents.get(p).getAltId());
            if (parents[p] == null) {
               return null;
            }
            expected *= parents[p].getStates().size();
         }
         // A mismatch between the core parents and the API parents means the column layout cannot
         // be trusted.
         if (parents.length != node.getParents().size()) {
            return null;
         }
         final float[][] npt = en.getNPT();
         final List<String> stateLabels = labels(node);
         // One NPT row per state is required, and the first row must have exactly the expected
         // number of columns.
         if (npt.length != stateLabels.size() || npt.length == 0 || npt[0].length != expected) {
            return null;
         }
         return new DiscreteTable(node, columns, ranges, stateLabels, npt, parents);
      }

      @Override
      PiecewiseDensity.Term logTerm(final List<String> row, final Set<String> mapped, final Set<String> clamped) throws Exception {
         int col = 0;
         for (int p = 0; p < parents.length; p++) {
            // Column index is mixed radix with the last parent varying fastest: with parent counts
            // 3 and 4 and states 2 and 1, the column is 2*4+1 = 9.
            col = col * parentStateCounts[p] + parentState(parents[p], parentLabels.get(p), row, mapped, clamped);
         }
         final double[] p = new double[npt.length];
         double total = 0d;
         for (int s = 0; s < npt.length; s++) {
            final double v = npt[s][col];
            // Negative and NaN entries are treated as zero so one bad cell cannot poison the
            // normalisation.
            p[s] = v > 0d && !Double.isNaN(v) ? v : 0d;
            total += p[s];
         }
         // A column with no positive mass has no distribution to score against.
         if (total <= 0d) {
            return PiecewiseDensity.floorTerm();
         }
         for (int s = 0; s < p.length; s++) {
            p[s] /= total;
         }
         return discreteTerm(p, stateLabels, row.get(column));
      }

      @Override
      String form() {
         return "table";
      }
   }

   /**
    * Expression variables bound to a record, with the parser shared by the parents.
    */
   static final class Bindings {

      final ExpressionParser parser = new ExpressionParser();

      final Map<Node, Variable> variables = new LinkedHashMap<>();

      final Map<Node, List<String>> discreteLabels = new LinkedHashMap<>();

      Bindings(final Node node) throws Exception {
         for (final Node parent : node.getParents()) {
            // Every parent is bound by its id, so expressions refer to parents by id.
            this.variables.put(parent, parser.addVariable(parent.getId()));
            if (isDiscrete(parent)) {
               this.discreteLabels.put(parent, labels(parent));
            }
         }
         // Expression variables of the node are added as constants with their stored values after
         // the parents, in the same parser.
         for (final Object o : node.getLogicNode().getExpressionVariables().getVariables()) {
            final uk.co.weltevik.minerva.util.model.Variable v = (uk.co.weltevik.minerva.util.model.Variable)o;
            parser.addVariable(v.getName(), v.getValue());
         }
      }

      com.singularsys.jep.parser.Node[] parse(final List<?> expressions) throws Exception {
         final com.singularsys.jep.parser.Node[] parsed = new com.singularsys.jep.parser.Node[expressions.size()];
         for (int i = 0; i < parsed.length; i++) {
            parsed[i] = parser.parse(String.valueOf(expressions.get(i)));
         }
         return parsed;
      }

      void bind(final ClosedFormConditional owner, final List<String> row, final Set<String> mapped,
                final Set<String> clamped) throws Exception {
         for (Map.Entry<Node, Variable> entry : variables.entrySet()) {
            final Node parent = entry.getKey();
            final List<String> labels = discreteLabels.get(parent);
            if (labels != null) {
               // A discrete parent binds its state label string, not its index; the index only
               // selects the label.
               entry.getValue().setValue(labels.get(owner.parentState(parent, labels, row, mapped, clamped)));
            } else {
               final String value = row.get(owner.columns.get(parent.getId()));
               final Double numeric = RangeCodedStates.parseNumber(value);
               if (numeric == null) {
                  // A continuous parent must hold a number; it is bound as is, without range
                  // mapping.
                  throw new StructureLearningException("value '" + value + "' of '" + parent.getId() + "' is not a number");
               }
               entry.getValue().setValue(numeric);
            }
         }
      }

      double evaluate(final com.singularsys.jep.parser.Node expression) throws Exception {
         final Object result = parser.evaluate(expression);
         if (!(result instanceof Number)) {
            throw new StructureLearningException("expression did not evaluate to a number");
         }
         return ((Number)result).doubleValue();
      }
   }

   /**
    * Partitioning parents, or null when the node is partitioned on something not coded.
    *
    * @param node node
    * @return partitioning parents in order, empty when not partitioned
    */
   static Node[] partitionParents(final Node node) {
      final ExtendedNode en = node.getLogicNode();
      // Only mode 2 is partitioned; any other mode yields an empty array, meaning a single slice.
      if (en.getFunctionMode() != 2) {
         return new Node[0];
      }
      final List<?> partitionNodes = en.getPartitionedExpressionModelNodes();
      final Node[] result = new Node[partitionNodes.size()];
      for (int i = 0; i < result.length; i++) {
         final String id = ((ExtendedNode)partitionNodes.get(i)).getConnNodeId();
         Node parent = null;
         for (final Node p : node.getParents()) {
            // A parent matches either by id or by being the same logic node; if several match, the
            // last one is kept.
            if (p.getId().equals(id) || p.getLogicNode() == partitionNodes.get(i)) {
               parent = p;
            }
         }
         // Partitioning on a non-discrete parent cannot be indexed into slices, so the whole node
         // is given up.
         if (parent == null || !isDiscrete(parent)) {
            return null;
         }
         result[i] = parent;
      }
      return result;
   }

   /**
    * Functions of a node, one per partition slice when it is partitioned.
    *
    * @param node node
    * @return functions, or null when the mode is not coded
    */
   static List<ExtendedNodeFunction> functions(final Node node) {
      final ExtendedNode en = node.getLogicNode();
      // Mode 1 gives one function; mode 2 gives one function per slice, in slice order.
      if (en.getFunctionMode() == 1) {
         final ExtendedNodeFunction enf = en.getCurrentNodeFunction();
         return enf == null ? null : Collections.singletonList(enf);
      }
      if (en.getFunctionMode() == 2) {
         return new ArrayList<>(en.getCurrentPartitionedModelNodeFunctions());
      }
      return null;
   }

   /**
    * Slice index of the record on the partitioning parents.
    *
    * @param partitionParents partitioning parents
    * @param row record
    * @param mapped collector for parents whose value was mapped onto the nearest range
    * @param clamped collector for parents whose value lay outside the learnt domain
    * @return slice index
    * @throws StructureLearningException if an index value has no state
    */
   int partitionIndex(final Node[] partitionParents, final List<String> row,
                      final Set<String> mapped, final Set<String> clamped) throws StructureLearningException {
      int index = 0;
      for (final Node parent : partitionParents) {
         final List<String> labels = labels(parent);
         // Slices are indexed mixed radix in partition parent order, last parent fastest, so the
         // order must match the function list.
         index = index * labels.size() + parentState(parent, labels, row, mapped, clamped);
      }
      return index;
   }

   /**
    * Name of a distribution with spacing and case removed.
    *
    * @param name name
    * @return normalised name
    */
   static String normalisedName(final String name) {
      return name == null ? "" : name.replaceAll("\\s", "").toLowerCase();
   }

   /**
    * Continuous conditional evaluated from a distribution expression.
    */
   static final class ContinuousExpression extends ClosedFormConditional {

      /**
       * Names are compared after normalisedName, so only lower case names without spaces can
       * match.
       */
      private static final Set<String> SUPPORTED = new HashSet<>(Arrays.asList(
         "normal", "tnormal", "uniform", "triangle", "lognormal", "gamma", "exponential", "beta", "arithmetic"
      ));

      private final Bindings bindings;

      private final Node[] partitionParents;

      private final String[] distributions;

      private final com.singularsys.jep.parser.Node[][] parameters;

      private ContinuousExpression(final Node node, final Map<String, Integer> columns, final Map<String, RangeCodedStates> ranges,
                                   final Bindings bindings, final Node[] partitionParents, final String[] distributions,
                                   final com.singularsys.jep.parser.Node[][] parameters) {
         super(node, columns, ranges);
         this.bindings = bindings;
         this.partitionParents = partitionParents;
         this.distributions = distributions;
         this.parameters = parameters;
      }

      static ContinuousExpression build(final Node node, final Map<String, Integer> columns,
                                        final Map<String, RangeCodedStates> ranges) throws Exception {
         final List<ExtendedNodeFunction> functions = functions(node);
         final Node[] partitionParents = partitionParents(node);
         if (functions == null || functions.isEmpty() || partitionParents == null) {
            return null;
         }
         final Bindings bindings = new Bindings(node);
         final String[] distributions = new String[functions.size()];
         final com.singularsys.jep.parser.Node[][] parameters = new com.singularsys.jep.parser.Node[functions.size()][];
         for (int i = 0; i < functions.size(); i++) {
            distributions[i] = normalisedName(functions.get(i).getName());
            // One unsupported slice rejects the whole node, so a provider never meets a name
            // logDensity cannot score.
            if (!SUPPORTED.contains(distributions[i])) {
               return null;
            }
            parameters[i] = bindings.parse(functions.get(i).getParameters());
         }
         return new ContinuousExpression(node, columns, ranges, bindings, partitionParents, distributions, parameters);
      }

      @Override
      PiecewiseDensity.Term logTerm(final List<String> row, final Set<String> mapped, final Set<String> clamped) throws Exception {
         final String value = row.get(column);
         final Double x = RangeCodedStates.parseNumber(value);
         if (x == null) {
            throw new StructureLearningException("value '" + value + "' of continuous node '" + node.getId() + "' is not a number");
         }
         // Partition slice is computed before binding, and both may add the same parent to mapped
         // or clamped.
         final int partition = partitionParents.length == 0 ? 0 : partitionIndex(partitionParents, row, mapped, clamped);
         bindings.bind(this, row, mapped, clamped);
         final com.singularsys.jep.parser.Node[] expressions = parameters[partition];
         final double[] p = new double[expressions.length];
         for (int i = 0; i < p.length; i++) {
            p[i] = bindings.evaluate(expressions[i]);
         }
         return logDensity(distributions[partition], p, x);
      }

      @Override
      String form() {
         // Distinct names are kept in first-seen order, e.g. normal, normal, gamma gives
         // normal/gamma.
         return String.join("/", new LinkedHashSet<>(Arrays.asList(distributions)));
      }
   }

   /**
    * Natural-logarithm density of a distribution at a point.
    *
    * @param distribution normalised distribution name
    * @param p parameters
    * @param x observed value
    * @return term
    * @throws StructureLearningException if the distribution has no closed form
    */
   static PiecewiseDensity.Term logDensity(final String distribution, final double[] p, final double x) throws StructureLearningException {
      switch (distribution) {
         case "arithmetic":
            return pointTerm(p[0], x);
         case "normal": {
            // The second normal parameter is a variance, not a standard deviation.
            final double variance = p[1];
            // Zero, negative or NaN variance degenerates to a point mass at the mean.
            if (!(variance > 0d)) {
               return pointTerm(p[0], x);
            }
            final double z = x - p[0];
            return densityTerm(-0.5 * Math.log(2d * Math.PI * variance) - z * z / (2d * variance));
         }
         case "tnormal": {
            final double mean = p[0];
            final double variance = p[1];
            final double lower = p[2];
            final double upper = p[3];
            // Values outside the truncation bounds are floored before the variance check, so a
            // degenerate truncated normal still respects the bounds.
            if (x < lower || x > upper) {
               return PiecewiseDensity.floorTerm();
            }
            if (!(variance > 0d)) {
               // A degenerate truncated normal puts its point at the mean clamped into the bounds.
               return pointTerm(Math.max(lower, Math.min(upper, mean)), x);
            }
            final double sd = Math.sqrt(variance);
            // Dividing by the mass kept inside the bounds, subtracted in log space, renormalises
            // the density.
            final double mass = Probability.normal((upper - mean) / sd) - Probability.normal((lower - mean) / sd);
            if (!(mass > 0d)) {
               return PiecewiseDensity.floorTerm();
            }
            final double z = x - mean;
            return densityTerm(-0.5 * Math.log(2d * Math.PI * variance) - z * z / (2d * variance) - Math.log(mass));
         }
         case "uniform": {
            // Uniform parameters are lower then upper; an empty or reversed interval becomes a
            // point at the lower bound.
            final double width = p[1] - p[0];
            if (!(width > 0d)) {
               return pointTerm(p[0], x);
            }
            return x < p[0] || x > p[1] ? PiecewiseDensity.floorTerm() : densityTerm(-Math.log(width));
         }
         case "triangle": {
            final double left = p[0];
            final double right = p[1];
            final double middle = p[2];
            final double width = right - left;
            if (!(width > 0d)) {
               return pointTerm(left, x);
            }
            if (x < left || x > right) {
               return PiecewiseDensity.floorTerm();
            }
            // Triangle parameters are left, right, then mode; at the mode the density peaks at 2 /
            // width, e.g. 2/4 = 0.5 for width 4.
            final double f = x < middle ? 2d * (x - left) / (width * (middle - left))
               : x > middle ? 2d * (right - x) / (width * (right - middle)) : 2d / width;
            return densityTerm(Math.log(f));
         }
         case "lognormal": {
            final double mu = p[0];
            final double sigma = p[1];
            if (!(sigma > 0d)) {
               // A zero sigma lognormal is a point at exp(mu).
               return pointTerm(Math.exp(mu), x);
            }
            if (!(x > 0d)) {
               return PiecewiseDensity.floorTerm();
            }
            final double z = Math.log(x) - mu;
            return densityTerm(-Math.log(x * sigma * Math.sqrt(2d * Math.PI)) - z * z / (2d * sigma * sigma));
         }
         case "gamma": {
            final double shape = p[0];
            final double scale = p[1];
            // Unlike the other shapes, invalid gamma, exponential and beta parameters throw, which
            // rejects the provider when seen at build time.
            if (!(shape > 0d) || !(scale > 0d)) {
               throw new StructureLearningException("Gamma parameters must be positive");
            }
            if (!(x > 0d)) {
               return PiecewiseDensity.floorTerm();
            }
            // Gamma here is shape and scale, not rate: ln f = (k-1)ln x - x/θ - lnΓ(k) - k lnθ.
            return densityTerm((shape - 1d) * Math.log(x) - x / scale - Gamma.logGamma(shape) - shape * Math.log(scale));
         }
         case "exponential": {
            final double rate = p[0];
            if (!(rate > 0d)) {
               throw new StructureLearningException("Exponential rate must be positive");
            }
            return x < 0d ? PiecewiseDensity.floorTerm() : densityTerm(Math.log(rate) - rate * x);
         }
         case "beta": {
            final double alpha = p[0];
            final double beta = p[1];
            // Beta parameters are alpha, beta, lower, upper; the value is rescaled to the unit
            // interval and the log width keeps the density on the original scale.
            final double width = p[3] - p[2];
            if (!(alpha > 0d) || !(beta > 0d) || !(width > 0d)) {
               throw new StructureLearningException("Beta parameters must be positive and its bounds ordered");
            }
            final double y = (x - p[2]) / width;
            // Both ends of the unit interval are excluded, which also avoids log of zero.
            if (!(y > 0d) || !(y < 1d)) {
               return PiecewiseDensity.floorTerm();
            }
            final double logBeta = Gamma.logGamma(alpha) + Gamma.logGamma(beta) - Gamma.logGamma(alpha + beta);
            return densityTerm((alpha - 1d) * Math.log(y) + (beta - 1d) * Math.log(1d - y) - logBeta - Math.log(width));
         }
         default:
            throw new StructureLearningException("no closed form for " + distribution);
      }
   }

   /**
    * Coded conditional from a multinomial logistic regression.
    */
   static final class Logit extends ClosedFormConditional {

      private final Bindings bindings;

      private final Node[] partitionParents;

      private final com.singularsys.jep.parser.Node[][] predictors;

      private final List<String> stateLabels;

      private Logit(final Node node, final Map<String, Integer> columns, final Map<String, RangeCodedStates> ranges,
                    final Bindings bindings, final Node[] partitionParents, final com.singularsys.jep.parser.Node[][] predictors) {
         super(node, columns, ranges);
         this.bindings = bindings;
         this.partitionParents = partitionParents;
         this.predictors = predictors;
         this.stateLabels = labels(node);
      }

      static Logit build(final Node node, final Map<String, Integer> columns,
                         final Map<String, RangeCodedStates> ranges) throws Exception {
         final List<ExtendedNodeFunction> functions = functions(node);
         final Node[] partitionParents = partitionParents(node);
         if (functions == null || functions.isEmpty() || partitionParents == null) {
            return null;
         }
         final int states = node.getStates().size();
         final Bindings bindings = new Bindings(node);
         final com.singularsys.jep.parser.Node[][] predictors = new com.singularsys.jep.parser.Node[functions.size()][];
         for (int i = 0; i < functions.size(); i++) {
            if (!"multinomiallogit".equals(normalisedName(functions.get(i).getName()))) {
               return null;
            }
            final List<?> expressions = functions.get(i).getParameters();
            // A logit over n states needs n-1 predictors, state zero being the reference.
            if (expressions.size() != states - 1) {
               return null;
            }
            predictors[i] = bindings.parse(expressions);
         }
         return new Logit(node, columns, ranges, bindings, partitionParents, predictors);
      }

      @Override
      PiecewiseDensity.Term logTerm(final List<String> row, final Set<String> mapped, final Set<String> clamped) throws Exception {
         final int partition = partitionParents.length == 0 ? 0 : partitionIndex(partitionParents, row, mapped, clamped);
         bindings.bind(this, row, mapped, clamped);
         final com.singularsys.jep.parser.Node[] etas = predictors[partition];
         final double[] p = softmaxWithReference(etas.length + 1, i -> bindings.evaluate(etas[i]));
         return discreteTerm(p, stateLabels, row.get(column));
      }

      @Override
      String form() {
         return "MultinomialLogit";
      }
   }

   /**
    * Evaluator of the predictor of a state relative to the reference state.
    */
   interface Predictor {

      /**
       * Predictor of state i + 1 relative to the reference state.
       *
       * @param i predictor index
       * @return eta
       * @throws Exception if it cannot be evaluated
       */
      double eta(final int i) throws Exception;
   }

   /**
    * Probabilities of a multinomial logistic regression, state zero being the reference.
    *
    * @param states number of states
    * @param predictor logits of the further states
    * @return probabilities
    * @throws Exception if a predictor cannot be evaluated
    */
   static double[] softmaxWithReference(final int states, final Predictor predictor) throws Exception {
      final double[] scores = new double[states];
      // Max starts at zero because the reference score is fixed at zero, so subtracting it keeps
      // every exponent at or below zero and prevents overflow.
      double max = 0d;
      for (int i = 1; i < states; i++) {
         scores[i] = predictor.eta(i - 1);
         max = Math.max(max, scores[i]);
      }
      double sum = 0d;
      final double[] p = new double[states];
      for (int i = 0; i < states; i++) {
         // With etas 1 and 2, scores 0, 1, 2 shift to -2, -1, 0 and give about 0.09, 0.24, 0.67.
         p[i] = Math.exp(scores[i] - max);
         sum += p[i];
      }
      for (int i = 0; i < states; i++) {
         p[i] /= sum;
      }
      return p;
   }
}

package com.valsafen.learning.structure.adjacency;

import com.valsafen.data.profile.DataProfile;
import com.valsafen.data.relations.DeterministicIdentity;
import com.valsafen.data.relations.IdentityTerm;
import com.valsafen.data.table.JsCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Derives undirected constraints from a data profile: pairs with a significant partial correlation
 * given all other columns that are also associated on their own.
 *
 * <p>Pairs linked by a deterministic identity are left out, as are pairs whose association rests on
 * a few extreme rows or is inflated by concatenated blocks.
 */
public final class DataConstraints {

  /** The smallest partial correlation magnitude considered. */
  static final double MIN_PARTIAL = 0.15;

  /** The association a pair must show on its own. */
  static final double MIN_MARGINAL = 0.10;

  /** The significance level for both the partial and the marginal association. */
  static final double ALPHA = 0.05;

  /** At most this many constraints are kept. */
  static final int MAX = 8;

  private DataConstraints() { }

  /** The constraints that survive, and why some did not, so the reason is visible. */
  public static final class Result {

    private final List<DataDerivedConstraint> undirected;

    private final String note;

    private final int considered;

    Result(List<DataDerivedConstraint> undirected, String note, int considered) {
      this.undirected = undirected;
      this.note = note;
      this.considered = considered;
    }

    public List<DataDerivedConstraint> getUndirected() {
      return undirected;
    }

    /** What was left out and why; {@code null} when there is nothing to say. */
    public String getNote() {
      return note;
    }

    public int getConsidered() {
      return considered;
    }
  }

  /** The pairs linked by deterministic identities. */
  public static final class Arithmetic {

    /** A term and a column calculated from it, directly or through further calculations. */
    public final Set<String> edges = new HashSet<>();

    /** Two terms of the same identity. */
    public final Set<String> coParents = new HashSet<>();
  }

  /** A pair in a canonical order, so a direction either way finds the one key. */
  public static String pairKey(String a, String b) {
    // Example: pairKey("b", "a") and pairKey("a", "b") are both "a|b".
    return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
  }

  /**
   * The pairs linked by the given identities, as undirected pair keys.
   */
  public static Arithmetic arithmeticPairs(List<DeterministicIdentity> identities) {
    Arithmetic out = new Arithmetic();
    Map<String, List<String>> children = new LinkedHashMap<>();
    for (DeterministicIdentity id : identities) {
      List<String> terms = new ArrayList<>();
      for (IdentityTerm t : id.getTerms()) {
        terms.add(t.getColumn());
      }
      for (String t : terms) {
        // Every term is linked to the column it calculates.
        out.edges.add(pairKey(t, id.getChild()));
        children.computeIfAbsent(t, k -> new ArrayList<>()).add(id.getChild());
      }
      for (int i = 0; i < terms.size(); i++) {
        for (int j = i + 1; j < terms.size(); j++) {
          // Terms of one identity are kept apart from direct edges, though both rule a pair out.
          out.coParents.add(pairKey(terms.get(i), terms.get(j)));
        }
      }
    }
    // link each column to every column calculated from it, directly or transitively
    for (String start : children.keySet()) {
      Set<String> seen = new HashSet<>();
      seen.add(start);
      Deque<String> stack = new ArrayDeque<>();
      stack.push(start);
      while (!stack.isEmpty()) {
        List<String> next = children.get(stack.pop());
        if (next == null) {
          continue;
        }
        for (String n : next) {
          // The seen set stops cycles among identities from looping forever.
          if (seen.contains(n)) {
            continue;
          }
          seen.add(n);
          out.edges.add(pairKey(start, n));
          stack.push(n);
        }
      }
    }
    return out;
  }

  /** The constraints the profile supports, strongest first, with notes on what was dropped. */
  public static Result derive(DataProfile profile) {
    DataProfile.PowerReport power = profile.getPower();
    DataProfile.AssociationReport associations = profile.getAssociations();
    DataProfile.HeterogeneityReport heterogeneity = profile.getHeterogeneity();

    // combining concatenated blocks can create correlations
    if (heterogeneity.isDetected() && heterogeneity.getVarianceExplained() >= 0.2) {
      // Example: a variance share of 0.347 is shown as "35%".
      String fraction = JsCompat.numberToString(
          JsCompat.round(heterogeneity.getVarianceExplained() * 100)) + "%";
      return new Result(new ArrayList<>(),
          "The file looks like " + heterogeneity.getSegmentCount() + " concatenated blocks, and the"
              + " block explains " + fraction + " of the variance in a typical column."
              + " Combining blocks can create correlations, so no constraints were taken from them.",
          0);
    }

    if (power.getPartials().isEmpty()) {
      return new Result(new ArrayList<>(),
          power.getN() > 0
              ? "Too few numeric columns to compute partial correlations, so no constraints were derived."
              : "Not enough complete rows to compute partial correlations, so no constraints were derived.",
          0);
    }

    // each pair's own association: magnitude and q-value
    Map<String, double[]> marginal = new HashMap<>();
    for (DataProfile.AssociationCell cell : associations.getCells()) {
      marginal.put(pairKey(associations.getLabels().get(cell.getI()), associations.getLabels().get(cell.getJ())),
          new double[] { cell.getMagnitude(), cell.getQ() });
    }

    // pairs whose association rests on a few extreme rows
    Set<String> fragile = new HashSet<>();
    for (DataProfile.FragilityFinding f : profile.getFragility()) {
      fragile.add(pairKey(f.getA(), f.getB()));
    }

    Set<String> inflated = new HashSet<>();
    for (DataProfile.InflatedPair p : heterogeneity.getInflatedPairs()) {
      inflated.add(pairKey(p.getA(), p.getB()));
    }

    Arithmetic arithmetic = arithmeticPairs(profile.getIdentities());

    // The profile's own power floor can raise the bar above 0.15, never lower it.
    double threshold = Math.max(MIN_PARTIAL, power.getFloor());

    List<DataDerivedConstraint> out = new ArrayList<>();
    int considered = 0;
    int droppedFragile = 0;
    int droppedSpouse = 0;
    int droppedArithmetic = 0;

    for (DataProfile.PartialCorrelationCell p : power.getPartials()) {
      // Counts every partial looked at, including those skipped next.
      considered++;
      // skip partials that are below the floor, saturated, not significant or too weak
      if (p.isBelowFloor() || p.isSaturated() || p.getQ() >= ALPHA || Math.abs(p.getR()) < threshold) {
        continue;
      }
      String k = pairKey(p.getA(), p.getB());
      // exclude the arithmetic link
      if (arithmetic.coParents.contains(k) || arithmetic.edges.contains(k)) {
        droppedArithmetic++;
        continue;
      }
      if (inflated.contains(k)) {
        // inflated by the blocks; dropped without a note
        continue;
      }
      if (fragile.contains(k)) {
        droppedFragile++;
        continue;
      }
      double[] m = marginal.get(k);
      // no significant association on its own: the pattern of two causes of a common effect
      if (m == null || m[1] >= ALPHA || m[0] < MIN_MARGINAL) {
        droppedSpouse++;
        continue;
      }
      out.add(new DataDerivedConstraint(p.getA(), p.getB(), p.getR(), m[0],
          DataDerivedConstraint.PARTIAL_CORRELATION));
    }

    // Sorted before truncation so the eight kept are the strongest.
    out.sort(MixedAdjacency.STRONGEST_FIRST);
    List<DataDerivedConstraint> kept = new ArrayList<>(out.subList(0, Math.min(MAX, out.size())));

    List<String> notes = new ArrayList<>();
    if (kept.isEmpty()) {
      // say what it takes, so an empty result is never a silent one
      notes.add("No pair qualified. A pair needs a significant partial correlation of at least "
          + JsCompat.toFixed(threshold, 2) + " given all other columns, and must also be associated on its own.");
    }
    // Notes are joined in this order into one sentence-run, or null when none apply.
    if (out.size() > kept.size()) {
      notes.add((out.size() - kept.size())
          + " weaker qualifying pair(s) were left out to keep the list short.");
    }

    if (droppedFragile > 0) {
      notes.add(droppedFragile + " pair(s) were dropped because the association rests on a few extreme rows.");
    }
    if (droppedArithmetic > 0) {
      notes.add(droppedArithmetic + " pair(s) were dropped as arithmetic: a relation already states the"
          + " link, or both are inputs to the same calculated column.");
    }
    if (droppedSpouse > 0) {
      notes.add(droppedSpouse + " pair(s) were dropped because they\u2019re associated only when the other"
          + " columns are held fixed. That\u2019s the pattern of two causes of a common effect.");
    }
    return new Result(kept, notes.isEmpty() ? null : String.join(" ", notes), considered);
  }

  /** A two-decimal figure, for a sentence. */
  private static String round(double x) {
    // Example: 0.4567 becomes "0.46".
    return JsCompat.numberToString(JsCompat.round(x * JsCompat.pow(10, 2)) / JsCompat.pow(10, 2));
  }

  /** The constraints as bulleted lines, or the note when there are none. */
  public static String describe(Result result) {
    if (result.undirected.isEmpty()) {
      // An empty list shows the note, so the reason for no constraints reaches the reader.
      return result.note != null ? result.note : "None derived.";
    }
    List<String> lines = new ArrayList<>();
    for (DataDerivedConstraint c : result.undirected) {
      lines.add("- " + c.getA() + " \u2194 " + c.getB()
          + " (partial r = " + round(c.getPartial()) + " given all other variables; marginal "
          + round(c.getMarginal()) + ")");
    }
    return String.join("\n", lines);
  }

  /** {@code a ↔ b, c ↔ d and 2 more} for a summary line. */
  public static String summarise(List<DataDerivedConstraint> constraints, int show) {
    List<String> pairs = new ArrayList<>();
    for (DataDerivedConstraint c : constraints) {
      pairs.add(c.getA() + " \u2194 " + c.getB());
    }
    // Example: with show 2, three pairs read "a ↔ b, c ↔ d and 1 more"; two or fewer are joined by
    // "and" alone.
    if (pairs.size() <= show) {
      return String.join(" and ", pairs);
    }
    return String.join(", ", pairs.subList(0, show)) + " and " + (pairs.size() - show) + " more";
  }
}

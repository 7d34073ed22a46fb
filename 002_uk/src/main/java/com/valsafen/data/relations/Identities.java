package com.valsafen.data.relations;

import com.valsafen.data.table.CsvTable;
import com.valsafen.data.table.JsCompat;
import com.valsafen.data.table.JsRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;

/**
 * Public API of the near-deterministic relation detector: detection, auto-fill, rejection by key
 * and the structural constraints derived from fitted identities.
 */
public final class Identities {
  private Identities() {}

  /**
   * The lowercase names are the values exposed through jsName().
   */
  public enum SystemStage {
    DIMENSION("dimension"), SEARCH("search"), VERIFY("verify"), PARTITIONED("partitioned"),
    RATIOS("ratios"), CERTIFY("certify");

    private final String jsName;

    SystemStage(String jsName) {
      this.jsName = jsName;
    }

    public String jsName() {
      return jsName;
    }
  }

  /**
   * Plain identities + their partitioned (per-state) forms, and the method that produced the
   * result.
   */
  public static final class Found {
    private final List<DeterministicIdentity> identities;
    private final List<PartitionedIdentity> partitioned;
    private final String method;

    Found(List<DeterministicIdentity> identities, List<PartitionedIdentity> partitioned,
        String method) {
      this.identities = identities;
      this.partitioned = partitioned;
      this.method = method;
    }

    public List<DeterministicIdentity> getIdentities() {
      return identities;
    }

    public List<PartitionedIdentity> getPartitioned() {
      return partitioned;
    }

    public String getMethod() {
      return method;
    }
  }

  /**
   * The directed lists {@code identityConstraints} emits: one {@code [parent, child]} pair per
   * identity term, and one {@code [forbidden, child]} pair per column outside the identity.
   */
  public static final class Constraints {
    private final List<String[]> directed;
    private final List<String[]> forbiddenDirected;

    Constraints(List<String[]> directed, List<String[]> forbiddenDirected) {
      this.directed = directed;
      this.forbiddenDirected = forbiddenDirected;
    }

    public List<String[]> getDirected() {
      return directed;
    }

    public List<String[]> getForbiddenDirected() {
      return forbiddenDirected;
    }
  }

  /** Per-column plain identities. */
  public static List<DeterministicIdentity> detectIdentities(CsvTable table, IdentityOptions options) {
    return IdentitySearch.detectIdentities(table, options);
  }

  /** Partitioned (per-state) identities, given the plain ones already found. */
  public static List<PartitionedIdentity> detectPartitionedIdentities(CsvTable table,
      List<DeterministicIdentity> plain, IdentityOptions options) {
    return IdentitySearch.detectPartitionedIdentities(table, plain, options);
  }

  /**
   * The per-state node expressions of a partitioned identity, state -> expression, or
   * {@code null} if any state has no expression.
   */
  public static JsRecord<String> partitionedNodeExpressions(PartitionedIdentity identity) {
    JsRecord<String> out = new JsRecord<>();
    for (Map.Entry<String, DeterministicIdentity> e : identity.getByState().entries()) {
      if (e.getValue().getNodeExpression() == null) {
        // One state without an expression voids the whole map rather than returning a partial one.
        return null;
      }
      out.put(e.getKey(), e.getValue().getNodeExpression());
    }
    return out;
  }

  // ----- importance -----

  /** The relationship-space size of the table. */
  public static SpaceCounts relationDimensions(CsvTable table, IdentityOptions options) {
    return RelationSystem.relationDimensions(table, options);
  }

  // ----- unified relation system -----

  /** Solve the relation system over the whole column set. */
  public static DeterministicSystem detectSystem(CsvTable table, IdentityOptions options) {
    return RelationSystem.solveSystem(table, options, null);
  }

  /**
   * Re-solve a previous detection under the given {@code pinned} assignments (child -> parent).
   */
  public static DeterministicSystem reorientSystem(CsvTable table, DeterministicSystem system,
      Map<String, String> pinned, IdentityOptions options) {
    return RelationSystem.solveSystem(table, options.withPinned(pinned), system);
  }

  /** The plain identities of a solved system. */
  public static List<DeterministicIdentity> systemIdentities(DeterministicSystem system) {
    return RelationSystem.systemIdentities(system);
  }

  // ----- reliability -----

  /**
   * Copies of the identities annotated with the number of rows in which each child can be filled
   * from its parents.
   */
  public static List<DeterministicIdentity> withFillableRows(List<DeterministicIdentity> identities,
      CsvTable table, IdentityOptions options) {
    Map<String, NumericColumn> byName = new HashMap<>();
    for (NumericColumn c : NumericColumn.extract(table, NumericColumn.tokens(options.getMissingTokens()))) {
      byName.put(c.name, c);
    }
    List<DeterministicIdentity> out = new ArrayList<>();
    for (DeterministicIdentity id : identities) {
      out.add(id.withFillableRows(IdentitySearch.countFillable(id.getChild(), id.getTerms(), byName,
          table.rowCount())));
    }
    return out;
  }

  /**
   * The full detection: the unified relation system, or — above {@code SYSTEM_SOLVE_MAX_COLUMNS}
   * — the per-column fallback. {@code method} records which ran ("system" | "per-column").
   */
  public static final int SYSTEM_SOLVE_MAX_COLUMNS = 40;

  public static Found detectRelations(CsvTable table, IdentityOptions options) {
    // Tables with up to 40 columns use the unified system solve; wider ones fall back to
    // per-column search.
    if (table.columnCount() <= SYSTEM_SOLVE_MAX_COLUMNS) {
      DeterministicSystem system = RelationSystem.solveSystem(table, options, null);
      return new Found(
          Identities.withFillableRows(systemIdentities(system), table, options),
          system.getPartitioned(), "system");
    }
    // The original options are captured so the wrapped callbacks report on the outer progress
    // sink.
    IdentityOptions outer = options;
    List<DeterministicIdentity> identities = Identities.detectIdentities(table,
        options.getProgress() == null ? options : options.withProgress(f -> outer.report(0.7 * f)));
    List<PartitionedIdentity> partitioned = Identities.detectPartitionedIdentities(table, identities,
        options.getProgress() == null ? options : options.withProgress(f -> outer.report(0.7 + 0.3 * f)));
    // Completion is reported explicitly, since the partitioned pass may never report exactly 1.0.
    options.report(1.0);
    return new Found(identities, partitioned, "per-column");
  }

  /** The system-solve stage a progress fraction falls in. */
  public static SystemStage systemStageOf(double fraction) {
    // The thresholds must stay ascending; each stage covers the band up to its bound, and anything
    // at or above 0.95 is CERTIFY.
    if (fraction < 0.05) return SystemStage.DIMENSION;
    if (fraction < 0.45) return SystemStage.SEARCH;
    if (fraction < 0.47) return SystemStage.VERIFY;
    if (fraction < 0.85) return SystemStage.PARTITIONED;
    if (fraction < 0.95) return SystemStage.RATIOS;
    return SystemStage.CERTIFY;
  }

  // ----- auto-fill -----

  /** Auto-fill knobs ({@code fillDeterministic} / {@code fillPartitioned} options). */
  public static final class FillOptions {
    final DeterministicFill.Options options;

    public FillOptions(List<String> missingTokens, Integer maxPasses, Boolean backSolve,
        List<String> protect) {
      this.options = new DeterministicFill.Options(missingTokens, maxPasses, backSolve, protect);
    }

    public static FillOptions defaults() {
      return new FillOptions(null, null, null, null);
    }
  }

  public static FillResult fillDeterministic(CsvTable table,
      List<DeterministicIdentity> identities, FillOptions options) {
    return DeterministicFill.fillDeterministic(table, identities, options.options);
  }

  public static FillResult fillPartitioned(CsvTable table, List<PartitionedIdentity> partitioned,
      FillOptions options) {
    return DeterministicFill.fillPartitioned(table, partitioned, options.options);
  }

  // ----- precondition discovery -----

  /** The identity whose child is {@code column}, or {@code null}. */
  public static DeterministicIdentity identityFor(List<DeterministicIdentity> identities,
      String column) {
    // A null or empty column name never matches an identity.
    if (column == null || column.isEmpty()) return null;
    for (DeterministicIdentity i : identities) {
      // Only the first identity with this child is returned; later duplicates are ignored.
      if (i.getChild().equals(column)) return i;
    }
    return null;
  }

  /** True when {@code column} is fully determined by {@code known} through the identity set. */
  public static boolean determinedByKnown(List<DeterministicIdentity> identities, String column,
      Collection<String> known) {
    return determined(identities, column, new HashSet<>(known), new HashSet<>());
  }

  private static boolean determined(List<DeterministicIdentity> identities, String c,
      Set<String> have, Set<String> visiting) {
    // Known columns end the recursion before any identity lookup, so a known column needs no
    // identity.
    if (have.contains(c)) return true;
    DeterministicIdentity id = identityFor(identities, c);
    // A column already on the current path counts as undetermined, which stops cyclic identities
    // from recursing forever.
    if (id == null || visiting.contains(c)) return false;
    visiting.add(c);
    boolean all = true;
    for (IdentityTerm t : id.getTerms()) {
      if (!determined(identities, t.getColumn(), have, visiting)) {
        all = false;
        break;
      }
    }
    // Leaving the path on return lets a column shared by two branches be checked again from the
    // other branch.
    visiting.remove(c);
    return all;
  }

  // ----- rejection -----

  /** The canonical membership set of a plain identity. */
  public static List<String> identityMembers(DeterministicIdentity identity) {
    return RelationKeys.identityMembers(identity.getChild(), identity.getTerms());
  }

  /** Canonical identity key. */
  public static String identityKey(DeterministicIdentity identity) {
    return RelationKeys.identityKey(identity.getForm(), identity.getChild(), identity.getTerms());
  }

  /** Partitioned-identity key. */
  public static String partitionedIdentityKey(PartitionedIdentity identity) {
    return RelationKeys.partitionedIdentityKey(identity);
  }

  /** Ratio-relation key. */
  public static String ratioKey(RatioRelation ratio) {
    return RelationKeys.ratioKey(ratio);
  }

  /**
   * Human label of a canonical identity {@code key}. Plain keys render {@code "form: members"};
   * partitioned keys render {@code "form, per partition: members"}. Falls back to the raw key on
   * anything unparseable.
   */
  public static String describeIdentityKey(String key) {
    try {
      JSONArray parts = new JSONArray(key);
      // A key must be a JSON array whose first element is the form string; anything else is
      // returned unchanged.
      if (parts.length() == 0 || !(parts.get(0) instanceof String)) return key;
      String form = (String) parts.get(0);
      List<String> members = new ArrayList<>();
      for (int i = 1; i < parts.length(); i++) members.add(String.valueOf(parts.get(i)));
      if (form.startsWith("partitioned:")) {
        // With no members the partition label reads "undefined" and the member list is empty.
        String partition = members.isEmpty() ? "undefined" : members.get(0);
        List<String> rest = members.isEmpty() ? members : members.subList(1, members.size());
        return form.substring("partitioned:".length()) + ", per " + partition + ": "
            + String.join(", ", rest);
      }
      return form + ": " + String.join(", ", members);
    } catch (RuntimeException e) {
      return key;
    }
  }

  /** Drop plain identities whose key is in {@code rejected}. */
  public static List<DeterministicIdentity> rejectIdentities(List<DeterministicIdentity> identities,
      Collection<String> rejected) {
    // With nothing rejected the caller's own list comes back, not a copy.
    if (rejected == null || rejected.isEmpty()) return identities;
    Set<String> veto = new HashSet<>(rejected);
    List<DeterministicIdentity> out = new ArrayList<>();
    for (DeterministicIdentity i : identities) {
      if (!veto.contains(identityKey(i))) out.add(i);
    }
    return out;
  }

  /**
   * Drop partitioned identities whose partitioned key or underlying plain identity key is in
   * {@code rejected}.
   */
  public static List<PartitionedIdentity> rejectPartitioned(List<PartitionedIdentity> identities,
      Collection<String> rejected) {
    if (rejected == null || rejected.isEmpty()) return identities;
    Set<String> veto = new HashSet<>(rejected);
    List<PartitionedIdentity> out = new ArrayList<>();
    for (PartitionedIdentity i : identities) {
      List<IdentityTerm> terms = new ArrayList<>();
      // Partitioned terms carry no coefficients, so zero placeholders build the plain key for the
      // rejection check.
      for (String column : i.getTerms()) terms.add(new IdentityTerm(column, 0.0));
      if (!veto.contains(partitionedIdentityKey(i))
          && !veto.contains(RelationKeys.identityKey(i.getForm(), i.getChild(), terms))) {
        out.add(i);
      }
    }
    return out;
  }

  /** Drop ratio relations whose key is in {@code rejected}. */
  public static List<RatioRelation> rejectRatios(List<RatioRelation> ratios,
      Collection<String> rejected) {
    if (rejected == null || rejected.isEmpty()) return ratios;
    Set<String> veto = new HashSet<>(rejected);
    List<RatioRelation> out = new ArrayList<>();
    for (RatioRelation r : ratios) {
      if (!veto.contains(ratioKey(r))) out.add(r);
    }
    return out;
  }

  /**
   * Turn fitted identities into structural constraints: parents of every fully-present identity
   * (directed edges) and out-of-identity columns forbidden from an identity child.
   */
  public static Constraints identityConstraints(List<DeterministicIdentity> identities,
      List<String> columns, Predicate<String> isPresent) {
    Predicate<String> present = isPresent == null ? c -> true : isPresent;
    List<String[]> directed = new ArrayList<>();
    List<String[]> forbiddenDirected = new ArrayList<>();
    for (DeterministicIdentity id : identities) {
      // Identities whose child or any parent is not present add no constraint at all.
      if (!present.test(id.getChild())) continue;
      List<String> parents = new ArrayList<>();
      boolean all = true;
      for (IdentityTerm t : id.getTerms()) {
        parents.add(t.getColumn());
        all = all && present.test(t.getColumn());
      }
      if (!all) continue;
      for (String p : parents) directed.add(new String[]{p, id.getChild()});
      Set<String> allowed = new HashSet<>(parents);
      for (String other : columns) {
        // Every column other than the child and its parents is forbidden as a parent of the child.
        if (!other.equals(id.getChild()) && !allowed.contains(other)) {
          forbiddenDirected.add(new String[]{other, id.getChild()});
        }
      }
    }
    return new Constraints(directed, forbiddenDirected);
  }

  /** The columns an identity set derives, order-preserving and unique. */
  public static List<String> derivedColumns(List<DeterministicIdentity> identities) {
    LinkedHashSet<String> out = new LinkedHashSet<>();
    for (DeterministicIdentity i : identities) out.add(i.getChild());
    return new ArrayList<>(out);
  }

  /** A human summary of the identities, one per line. */
  public static String describeIdentities(List<DeterministicIdentity> identities) {
    List<String> lines = new ArrayList<>();
    for (DeterministicIdentity i : identities) {
      // Inexact identities show their tolerance with one significant decimal, e.g. 0.00012 as
      // "1.2e-4".
      lines.add(i.getExpression() + (i.isExact() ? " (exact)"
          : " (to " + JsCompat.toExponential(i.getTolerance(), 1) + ")"));
    }
    return String.join("\n", lines);
  }

  /** Rebuild a column-named identity/ratio key under renamed columns. */
  public static String renameColumnsInKey(String key, Map<String, String> renames) {
    return RelationKeys.renameColumns(key, renames);
  }
}

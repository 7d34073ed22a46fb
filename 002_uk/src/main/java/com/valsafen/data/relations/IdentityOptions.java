/*
 * Immutable bundle of detection settings, where each withX call builds a new instance that copies
 * every other field, so a shared instance such as DEFAULTS is never altered. DEFAULTS uses
 * sensitivity 1.0, at most 3 terms, 12 candidates, 30 minimum rows, no extra missing tokens, no
 * progress consumer and no pins. The progress consumer is reached only through report, and callers
 * rescale sub-stage progress by wrapping it.
 */
package com.valsafen.data.relations;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleConsumer;

/**
 * Tuning for identity detection. Immutable, with {@code withX} copies.
 */
public final class IdentityOptions {
  /** Default options. */
  public static final IdentityOptions DEFAULTS = new IdentityOptions(1.0, 3, 12, 30, null, null,
      Collections.emptyMap());

  private final double sensitivity;
  private final int maxTerms;
  private final int maxCandidates;
  private final int minRows;
  private final List<String> missingTokens;
  private final DoubleConsumer progress;
  /**
   * Never null: DEFAULTS starts it empty, withPinned maps null to the empty map, and every other
   * copy passes the current map along.
   */
  private final Map<String, String> pinned;

  private IdentityOptions(double sensitivity, int maxTerms, int maxCandidates, int minRows,
      List<String> missingTokens, DoubleConsumer progress, Map<String, String> pinned) {
    this.sensitivity = sensitivity;
    this.maxTerms = maxTerms;
    this.maxCandidates = maxCandidates;
    this.minRows = minRows;
    this.missingTokens = missingTokens;
    this.progress = progress;
    // Lists and maps are stored as given, not copied, so changes the caller makes to them later
    // are seen here.
    this.pinned = pinned;
  }

  public IdentityOptions withSensitivity(double v) {
    return new IdentityOptions(v, maxTerms, maxCandidates, minRows, missingTokens, progress, pinned);
  }

  public IdentityOptions withMaxTerms(int v) {
    return new IdentityOptions(sensitivity, v, maxCandidates, minRows, missingTokens, progress, pinned);
  }

  public IdentityOptions withMaxCandidates(int v) {
    return new IdentityOptions(sensitivity, maxTerms, v, minRows, missingTokens, progress, pinned);
  }

  public IdentityOptions withMinRows(int v) {
    return new IdentityOptions(sensitivity, maxTerms, maxCandidates, v, missingTokens, progress, pinned);
  }

  public IdentityOptions withMissingTokens(List<String> v) {
    return new IdentityOptions(sensitivity, maxTerms, maxCandidates, minRows, v, progress, pinned);
  }

  /**
   * This replaces the consumer rather than adding one; to chain, the new consumer must call the
   * old options' report, as detectRelations does with 0.7 * f for the first stage.
   */
  public IdentityOptions withProgress(DoubleConsumer v) {
    return new IdentityOptions(sensitivity, maxTerms, maxCandidates, minRows, missingTokens, v, pinned);
  }

  /**
   * Pins {@code child -> parent}; a null map means no pins.
   */
  public IdentityOptions withPinned(Map<String, String> v) {
    return new IdentityOptions(sensitivity, maxTerms, maxCandidates, minRows, missingTokens, progress,
        v == null ? Collections.emptyMap() : v);
  }

  public double getSensitivity() {
    return sensitivity;
  }

  public int getMaxTerms() {
    return maxTerms;
  }

  public int getMaxCandidates() {
    return maxCandidates;
  }

  public int getMinRows() {
    return minRows;
  }

  /** Extra missing tokens; may be null. */
  public List<String> getMissingTokens() {
    return missingTokens;
  }

  /** May be null; reported on a 0..1 scale. */
  public DoubleConsumer getProgress() {
    return progress;
  }

  /** Never null (possibly empty). */
  public Map<String, String> getPinned() {
    return pinned;
  }

  /**
   * Does nothing when no consumer is set, so callers such as detectRelations can report without a
   * null check.
   */
  void report(double fraction) {
    if (progress != null) progress.accept(fraction);
  }
}

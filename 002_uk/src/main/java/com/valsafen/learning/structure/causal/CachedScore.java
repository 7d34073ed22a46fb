/*
 * Wraps another score and memoises its local scores, keyed by child and parent set with the
 * parents sorted so that their order does not matter; every other query passes straight through to
 * the wrapped score. Hit and miss counters and the entry count describe the cache. countedMs
 * estimates how long the cached entries took to compute by sampling keys and combining the wrapped
 * score's work and rate figures.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class CachedScore implements Score {

  private final Score delegate;
  private final ConcurrentHashMap<Key, Double> cache = new ConcurrentHashMap<>();
  private final AtomicLong hits = new AtomicLong();
  private final AtomicLong misses = new AtomicLong();

  public CachedScore(Score delegate) {
    this.delegate = delegate;
  }

  @Override
  public double localScore(int child, int[] parents) {
    // Building the key copies and sorts the parents, so {2,5} and {5,2} share one entry.
    Key key = new Key(child, parents);
    Double cached = cache.get(key);
    if (cached != null) {
      hits.incrementAndGet();
      return cached;
    }
    // Concurrent callers can both miss on the same key and both compute it; putIfAbsent keeps the
    // first stored value, and both calls count as misses.
    misses.incrementAndGet();
    double value = delegate.localScore(child, parents);
    cache.putIfAbsent(key, value);
    return value;
  }

  @Override
  public int getVariableCount() {
    return delegate.getVariableCount();
  }

  @Override
  public List<String> getVariableNames() {
    return delegate.getVariableNames();
  }

  @Override
  public boolean isScoreEquivalent() {
    return delegate.isScoreEquivalent();
  }

  @Override
  public long freeParameters(int child, int[] parents) {
    return delegate.freeParameters(child, parents);
  }

  @Override
  public double[] localScoreWork(int child, int[] parents) {
    return delegate.localScoreWork(child, parents);
  }

  @Override
  public double[] localScoreWork(int[] children, int[][] parentSets) {
    return delegate.localScoreWork(children, parentSets);
  }

  @Override
  public double[] localScoreRates() {
    return delegate.localScoreRates();
  }

  @Override
  public double supersetBound(int child, int[] parents) {
    return delegate.supersetBound(child, parents);
  }

  @Override
  public int getSampleSize() {
    return delegate.getSampleSize();
  }

  @Override
  public double getPenaltyDiscount() {
    return delegate.getPenaltyDiscount();
  }

  @Override
  public boolean isEffectEdge(double bump) {
    return delegate.isEffectEdge(bump);
  }

  public long getHitCount() {
    return hits.get();
  }

  public long getMissCount() {
    return misses.get();
  }

  public int getCachedEntryCount() {
    return cache.size();
  }

  /**
   * Empties the entries but leaves the hit and miss counts as they were.
   */
  public void clear() {
    cache.clear();
  }

  /**
   * Sums work times rate per component as nanoseconds and rounds up to milliseconds: work 2e6 at
   * rate 1.5 gives 3e6 ns, so 3 ms. Returns -1 when the wrapped score offers no rates or no work;
   * an empty cache gives 0.
   */
  public long countedMs(int sampleSize) {
    double[] rates = delegate.localScoreRates();
    double[] work = rates == null ? null : countedWork(sampleSize);
    if (work == null) return -1L;
    double nanos = 0d;
    for (int t = 0; t < work.length; t++) nanos += work[t] * rates[t];
    return (long) Math.ceil(nanos / 1e6d);
  }

  double[] countedWork(int sampleSize) {
    List<Key> keys = new ArrayList<>(cache.keySet());
    if (keys.isEmpty()) return new double[0];
    // Sorting makes the sample independent of the hash map's iteration order.
    keys.sort(Key.ORDER);
    int taken = Math.min(sampleSize, keys.size());
    int[] children = new int[taken];
    int[][] parentSets = new int[taken][];
    for (int i = 0; i < taken; i++) {
      // Takes evenly spread keys: 10 keys with sampleSize 4 use positions 0, 2, 5 and 7; the long
      // cast keeps i times the key count from overflowing.
      Key key = keys.get((int) ((long) i * keys.size() / taken));
      children[i] = key.child;
      parentSets[i] = key.parents.clone();
    }
    double[] work = delegate.localScoreWork(children, parentSets);
    if (work == null) return null;
    // Scales the sample's work up to the whole cache, here by 10 / 4 = 2.5.
    for (int t = 0; t < work.length; t++) work[t] *= keys.size() / (double) taken;
    return work;
  }

  private static final class Key {

    /**
     * Orders by child, then by parent-set size, then by parents element by element.
     */
    static final Comparator<Key> ORDER = (a, b) -> {
      if (a.child != b.child) return Integer.compare(a.child, b.child);
      if (a.parents.length != b.parents.length) {
        return Integer.compare(a.parents.length, b.parents.length);
      }
      return Arrays.compare(a.parents, b.parents);
    };

    private final int child;
    private final int[] parents;
    private final int hash;

    Key(int child, int[] parents) {
      this.child = child;
      // Copies before sorting so the caller's array is not reordered; duplicate parents stay as
      // separate entries.
      this.parents = Arrays.copyOf(parents, parents.length);
      Arrays.sort(this.parents);
      // Computed once from the sorted copy, matching equals.
      this.hash = 31 * child + Arrays.hashCode(this.parents);
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof Key that)) return false;
      return child == that.child && Arrays.equals(parents, that.parents);
    }

    @Override
    public int hashCode() {
      return hash;
    }
  }

  @Override
  public String toString() {
    return "CachedScore(" + delegate + ", " + cache.size() + " entries, "
        + hits.get() + " hits / " + misses.get() + " misses)";
  }
}

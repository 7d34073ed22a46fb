/*
 * Computes exact inference for a network of linear Gaussian nodes, each equal to an offset plus
 * weighted parents plus noise of a given variance, with some nodes observed. solve first folds
 * unobserved zero-variance nodes into affine expressions of stochastic nodes. It then builds one
 * canonical-form factor per stochastic node, conditions these factors on the observed values, and
 * eliminates the free variables in a min-fill order. Scalar leftovers from these steps add up to
 * the log evidence. Each elimination also records a Gaussian conditional, and these are replayed
 * in reverse to give posterior means, variances and an optional joint sample. Elimination orders
 * are cached per parentPos array and per pattern of flags and nonzero weights.
 */
package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

final class GaussLayerSolver {
   static final class Result {
      /**
       * NaN remains here when solve stops early on a negative or non-positive variance or on an
       * unusable pivot; mean, var and draw then stay null.
       */
      double logEvidence = Double.NaN;
      double[] mean;
      /**
       * Posterior variance per node: 0 for observed nodes, NaN where a needed covariance was never
       * recorded.
       */
      double[] var;
      /**
       * A joint posterior sample; with a null rng no noise is added, so it repeats the posterior
       * means.
       */
      double[] draw;
   }

   // Gaussian potential in canonical form: exp(g + h.x - x'Kx/2)
   private static final class Factor {
      /**
       * Creation stamp, so the factors holding a variable are multiplied in the order they entered
       * the pool.
       */
      long seq;
      /**
       * Set once the factor is folded into a product; dead factors are skipped in later lookups
       * and in the final constant sum.
       */
      boolean dead;
      /**
       * k and h are indexed by position in this array, not by node index.
       */
      int[] vars;
      double[][] k;
      double[] h;
      double g;
   }

   // var | rest ~ N(c + d.rest, s)
   private static final class Conditional {
      int var;
      /**
       * Variables still present when var was eliminated; all are eliminated later, so
       * reverse-order back-substitution finds them already computed.
       */
      int[] rest;
      double[] d;
      double c;
      double s;
   }

   /**
    * parentPos[k] must list only nodes earlier than k, because the first loop reads stochastic,
    * expC and expW of each parent as already set; a[k][j] weights parent j, b is the offset, v the
    * noise variance.
    */
   static Result solve(int m, int[][] parentPos, double[] b, double[][] a, double[] v, boolean[] observed, double[] obsVal, boolean wantPosterior, Random rng) {
      Result res = new Result();
      double[] expC = new double[m];
      Map<Integer, Double>[] expW = new Map[m];
      boolean[] stochastic = new boolean[m];

      // Express deterministic nodes as affine combinations of stochastic ones
      for(int k = 0; k < m; ++k) {
         // Observed or positive-variance nodes are stochastic; an unobserved node with zero
         // variance is deterministic, and a negative variance returns the NaN result.
         stochastic[k] = observed[k] || v[k] > 0.0D;
         if (!stochastic[k] && v[k] < 0.0D) {
            return res;
         }

         Map<Integer, Double> w = new HashMap<>();
         double c = b[k];

         // Deterministic parents are substituted by their own expressions, and merge sums repeated
         // keys; e.g. x2 = 1 + 3*x1 with x1 = 2 + 0.5*x0 and x0 stochastic gives c = 7, w = {0:
         // 1.5}.
         for(int j = 0; j < parentPos[k].length; ++j) {
            int p = parentPos[k][j];
            double coef = a[k][j];
            // Zero weights add no key, which keeps factor scopes matched to the nonzero pattern
            // that OrderKey records.
            if (coef != 0.0D) {
               if (stochastic[p]) {
                  w.merge(p, coef, Double::sum);
               } else {
                  c += coef * expC[p];

                  for(Map.Entry<Integer, Double> e : expW[p].entrySet()) {
                     w.merge(e.getKey(), coef * e.getValue(), Double::sum);
                  }
               }
            }
         }

         expC[k] = c;
         expW[k] = w;
      }

      List<Factor> factors = new ArrayList<>();

      for(int k = 0; k < m; ++k) {
         if (stochastic[k]) {
            double vk = v[k];
            // Observed nodes reach here with their own v, so an observed node with zero variance
            // also returns the NaN result.
            if (!(vk > 0.0D) || Double.isNaN(vk) || Double.isInfinite(vk)) {
               return res;
            }

            Map<Integer, Double> w = expW[k];
            // r holds the coefficients of the residual x_k - (c + w.x) over the node and every
            // stochastic node its expression reaches.
            int n = 1 + w.size();
            int[] vars = new int[n];
            double[] r = new double[n];
            vars[0] = k;
            r[0] = 1.0D;
            int i = 1;

            for(Map.Entry<Integer, Double> e : w.entrySet()) {
               vars[i] = e.getKey();
               r[i] = -e.getValue();
               ++i;
            }

            Factor f = new Factor();
            f.vars = vars;
            f.k = new double[n][n];
            f.h = new double[n];
            double c = expC[k];

            // Expanding -(r.x - c)^2/(2 vk) gives precision r r'/vk and linear term c r/vk; e.g.
            // vk = 4, c = 1, one parent weight 2: r = (1, -2), h = (0.25, -0.5), K = [[0.25,
            // -0.5], [-0.5, 1]].
            for(i = 0; i < n; ++i) {
               f.h[i] = c * r[i] / vk;

               for(int j = 0; j < n; ++j) {
                  f.k[i][j] = r[i] * r[j] / vk;
               }
            }

            // The leftover square term plus the Gaussian normaliser -log(2 pi vk)/2.
            f.g = -c * c / (2.0D * vk) - 0.5D * Math.log(6.283185307179586D * vk);
            factors.add(f);
         }
      }

      double logConst = 0.0D;
      List<Factor> live = new ArrayList<>(factors.size());

      // Absorb observed values into the factors
      for(Factor f : factors) {
         // condition shrinks vars, so the scan restarts at 0 after each substituted observation; a
         // fully observed factor becomes a plain number for logConst.
         Factor c = f;
         int idx = 0;

         while(idx < c.vars.length) {
            int node = c.vars[idx];
            if (observed[node]) {
               c = condition(c, idx, obsVal[node]);
               idx = 0;
            } else {
               ++idx;
            }
         }

         if (c.vars.length == 0) {
            logConst += c.g;
         } else {
            live.add(c);
         }
      }

      List<Integer> free = new ArrayList<>();

      for(int k = 0; k < m; ++k) {
         if (stochastic[k] && !observed[k]) {
            free.add(k);
         }
      }

      // Factor scopes depend only on the graph, the flags and which weights are nonzero, so a
      // cached order is reused even when the values differ.
      OrderKey okey = new OrderKey(m, parentPos, a, observed, stochastic);
      int[] order = cachedOrder(parentPos, okey);
      if (order == null) {
         order = minFillOrder(free, live);
         storeOrder(parentPos, okey, order);
      }

      // byVar keeps every factor that ever held a variable, dead or alive, and all keeps every
      // factor for the final constant sum.
      long seq = 0L;
      Map<Integer, List<Factor>> byVar = new HashMap<>();
      List<Factor> all = new ArrayList<>(live.size() + order.length);

      for(Factor f : live) {
         f.seq = seq++;
         f.dead = false;
         all.add(f);

         for(int x : f.vars) {
            byVar.computeIfAbsent(x, (id) -> new ArrayList<>()).add(f);
         }
      }

      List<Conditional> conds = new ArrayList<>(free.size());

      // Variable elimination, recording each eliminated variable's conditional
      for(int best : order) {
         // Live factors holding the variable are multiplied in creation order.
         List<Factor> holding = new ArrayList<>();

         for(Factor f : byVar.getOrDefault(best, Collections.emptyList())) {
            if (!f.dead) {
               holding.add(f);
            }
         }

         holding.sort((fa, fb) -> Long.compare(fa.seq, fb.seq));
         Factor prod = null;

         for(Factor f : holding) {
            prod = prod == null ? f : multiply(prod, f);
            f.dead = true;
         }

         if (prod == null) {
            return res;
         }

         int idx = indexOf(prod.vars, best);
         double pivot = prod.k[idx][idx];
         // The variable's diagonal precision must be positive and finite, both for the conditional
         // variance 1/pivot and for the log in marginalise.
         if (!(pivot > 0.0D) || Double.isNaN(pivot) || Double.isInfinite(pivot)) {
            return res;
         }

         Conditional cd = new Conditional();
         cd.var = best;
         cd.rest = new int[prod.vars.length - 1];
         cd.d = new double[cd.rest.length];
         int y = 0;

         for(int x = 0; x < prod.vars.length; ++x) {
            if (x != idx) {
               cd.rest[y] = prod.vars[x];
               // From exp(h_i x_i - K_ii x_i^2/2 - x_i sum K_ix x_x), the conditional mean is (h_i
               // - sum K_ix x_x)/K_ii, which gives these weights and the offset below.
               cd.d[y] = -prod.k[idx][x] / pivot;
               ++y;
            }
         }

         cd.c = prod.h[idx] / pivot;
         cd.s = 1.0D / pivot;
         conds.add(cd);
         // Integrating the variable out leaves a factor over the rest, which returns to the pool
         // with a fresh seq for later eliminations.
         Factor marg = marginalise(prod, idx);
         if (marg.vars.length == 0) {
            logConst += marg.g;
         } else {
            marg.seq = seq++;
            marg.dead = false;
            all.add(marg);

            for(int x : marg.vars) {
               byVar.computeIfAbsent(x, (id) -> new ArrayList<>()).add(marg);
            }
         }
      }

      for(Factor f : all) {
         if (!f.dead) {
            logConst += f.g;
         }
      }

      // Log density of the observed values with every free variable integrated out.
      res.logEvidence = logConst;
      if (!wantPosterior) {
         return res;
      } else {
         double[] mean = new double[m];
         double[] var = new double[m];
         double[] draw = new double[m];
         Arrays.fill(mean, Double.NaN);
         Arrays.fill(var, Double.NaN);
         Arrays.fill(draw, Double.NaN);
         // Covariances between unobserved nodes, keyed by unordered pair.
         Map<Long, Double> cov = new HashMap<>();

         for(int k = 0; k < m; ++k) {
            if (observed[k]) {
               mean[k] = obsVal[k];
               var[k] = 0.0D;
               draw[k] = obsVal[k];
               cov.put(key(k, k), 0.0D);
            }
         }

         // Back-substitute in reverse elimination order
         for(int ci = conds.size() - 1; ci >= 0; --ci) {
            Conditional cd = conds.get(ci);
            // The mean follows c + d.mean(rest), and the draw does the same with the sampled
            // values.
            double meanSum = cd.c;
            double drawSum = cd.c;

            for(int x = 0; x < cd.rest.length; ++x) {
               meanSum += cd.d[x] * mean[cd.rest[x]];
               drawSum += cd.d[x] * draw[cd.rest[x]];
            }

            // Law of total variance: s + d' Cov(rest) d; any pair missing from cov makes the
            // result NaN.
            double varSum = cd.s;
            boolean varOk = true;

            for(int x = 0; x < cd.rest.length && varOk; ++x) {
               for(int z = 0; z < cd.rest.length; ++z) {
                  Double cxy = covOf(cov, observed, cd.rest[x], cd.rest[z]);
                  if (cxy == null) {
                     varOk = false;
                     break;
                  }

                  varSum += cd.d[x] * cd.d[z] * cxy;
               }
            }

            mean[cd.var] = meanSum;
            var[cd.var] = varOk ? Math.max(0.0D, varSum) : Double.NaN;
            if (varOk) {
               // Stores Var(var) and Cov(var, r) = sum_z d_z Cov(rest_z, r) for later steps.
               cov.put(key(cd.var, cd.var), var[cd.var]);

               for(int x = 0; x < cd.rest.length; ++x) {
                  int rx = cd.rest[x];
                  double cvr = 0.0D;
                  boolean ok = true;

                  for(int z = 0; z < cd.rest.length; ++z) {
                     Double cyr = covOf(cov, observed, cd.rest[z], rx);
                     if (cyr == null) {
                        ok = false;
                        break;
                     }

                     cvr += cd.d[z] * cyr;
                  }

                  if (ok) {
                     cov.put(key(cd.var, rx), cvr);
                  }
               }
            }

            // Ancestral sampling: the conditional mean given the sampled rest, plus noise with
            // variance s.
            draw[cd.var] = drawSum + (rng == null ? 0.0D : Math.sqrt(cd.s) * rng.nextGaussian());
         }

         // Deterministic nodes get no noise, so their variance is w' Cov w over their stochastic
         // inputs.
         for(int k = 0; k < m; ++k) {
            if (!stochastic[k]) {
               double meanSum = expC[k];
               double drawSum = expC[k];

               for(Map.Entry<Integer, Double> ex : expW[k].entrySet()) {
                  meanSum += ex.getValue() * mean[ex.getKey()];
                  drawSum += ex.getValue() * draw[ex.getKey()];
               }

               double varSum = 0.0D;
               boolean varOk = true;

               for(Map.Entry<Integer, Double> ex : expW[k].entrySet()) {
                  for(Map.Entry<Integer, Double> ey : expW[k].entrySet()) {
                     Double cxy = covOf(cov, observed, ex.getKey(), ey.getKey());
                     if (cxy == null) {
                        varOk = false;
                        break;
                     }

                     varSum += ex.getValue() * ey.getValue() * cxy;
                  }

                  if (!varOk) {
                     break;
                  }
               }

               mean[k] = meanSum;
               var[k] = varOk ? Math.max(0.0D, varSum) : Double.NaN;
               draw[k] = drawSum;
            }
         }

         res.mean = mean;
         res.var = var;
         res.draw = draw;
         return res;
      }
   }

   /**
    * Observed nodes are fixed, so any pair with one has covariance 0; null means the pair was
    * never recorded.
    */
   private static Double covOf(Map<Long, Double> cov, boolean[] observed, int i, int j) {
      if (!observed[i] && !observed[j]) {
         return cov.get(key(i, j));
      } else {
         return 0.0D;
      }
   }

   // Order-independent key for a pair of indices
   private static long key(int i, int j) {
      // The smaller index goes in the high 32 bits and the larger in the low; e.g. key(5, 3) =
      // key(3, 5) = 3 * 2^32 + 5.
      return (long)(i <= j ? i : j) << 32 | (long)(i <= j ? j : i) & 4294967295L;
   }

   /**
    * Substitutes x_idx = y: cross terms move into h and the variable's own terms into g. This
    * relies on k being symmetric, which every factor built here is.
    */
   private static Factor condition(Factor f, int idx, double y) {
      int n = f.vars.length;
      Factor out = new Factor();
      out.vars = new int[n - 1];
      out.k = new double[n - 1][n - 1];
      out.h = new double[n - 1];
      int ox = 0;

      for(int x = 0; x < n; ++x) {
         if (x != idx) {
            out.vars[ox] = f.vars[x];
            out.h[ox] = f.h[x] - f.k[x][idx] * y;
            int oz = 0;

            for(int z = 0; z < n; ++z) {
               if (z != idx) {
                  out.k[ox][oz] = f.k[x][z];
                  ++oz;
               }
            }

            ++ox;
         }
      }

      out.g = f.g + f.h[idx] * y - 0.5D * f.k[idx][idx] * y * y;
      return out;
   }

   /**
    * Gives the Schur complement of K and h; g gains log sqrt(2 pi/K_ii) + h_i^2/(2 K_ii) from the
    * one-dimensional Gaussian integral, so K_ii must be positive.
    */
   private static Factor marginalise(Factor f, int idx) {
      int n = f.vars.length;
      double kjj = f.k[idx][idx];
      Factor out = new Factor();
      out.vars = new int[n - 1];
      out.k = new double[n - 1][n - 1];
      out.h = new double[n - 1];
      int ox = 0;

      for(int x = 0; x < n; ++x) {
         if (x != idx) {
            out.vars[ox] = f.vars[x];
            out.h[ox] = f.h[x] - f.k[x][idx] * f.h[idx] / kjj;
            int oz = 0;

            for(int z = 0; z < n; ++z) {
               if (z != idx) {
                  out.k[ox][oz] = f.k[x][z] - f.k[x][idx] * f.k[idx][z] / kjj;
                  ++oz;
               }
            }

            ++ox;
         }
      }

      out.g = f.g + 0.5D * Math.log(6.283185307179586D / kjj) + 0.5D * f.h[idx] * f.h[idx] / kjj;
      return out;
   }

   /**
    * Scope is f's variables in order followed by g's new ones; exponents add, so K, h and g are
    * summed by position.
    */
   private static Factor multiply(Factor f, Factor g) {
      List<Integer> vars = new ArrayList<>();

      for(int x : f.vars) {
         vars.add(x);
      }

      for(int x : g.vars) {
         if (!vars.contains(x)) {
            vars.add(x);
         }
      }

      int n = vars.size();
      Factor out = new Factor();
      out.vars = new int[n];

      for(int i = 0; i < n; ++i) {
         out.vars[i] = vars.get(i);
      }

      out.k = new double[n][n];
      out.h = new double[n];
      out.g = f.g + g.g;
      addInto(out, f);
      addInto(out, g);
      return out;
   }

   /**
    * Every variable of f must appear in out.vars, or indexOf yields -1.
    */
   private static void addInto(Factor out, Factor f) {
      int n = f.vars.length;
      int[] pos = new int[n];

      int i;
      for(i = 0; i < n; ++i) {
         pos[i] = indexOf(out.vars, f.vars[i]);
      }

      for(i = 0; i < n; ++i) {
         out.h[pos[i]] += f.h[i];

         for(int j = 0; j < n; ++j) {
            out.k[pos[i]][pos[j]] += f.k[i][j];
         }
      }

   }

   // Greedy elimination order: fewest fill-in edges, ties broken by smaller degree
   private static int[] minFillOrder(List<Integer> free, List<Factor> live) {
      // Two free variables are adjacent when some live factor contains both; live factors hold
      // only free variables, so adj.get finds each one.
      Map<Integer, Set<Integer>> adj = new HashMap<>();

      for(int k : free) {
         adj.put(k, new HashSet<>());
      }

      for(Factor f : live) {
         for(int x : f.vars) {
            for(int y : f.vars) {
               if (x != y) {
                  adj.get(x).add(y);
               }
            }
         }
      }

      Set<Integer> remaining = new LinkedHashSet<>(free);
      int[] order = new int[free.size()];
      int step = 0;

      // Fill counts the neighbour pairs not yet adjacent, which are the edges eliminating the
      // candidate would add.
      while(!remaining.isEmpty()) {
         int best = -1;
         long bestFill = Long.MAX_VALUE;
         int bestDeg = Integer.MAX_VALUE;

         for(int cand : remaining) {
            Set<Integer> nb = adj.get(cand);
            long fill = 0L;
            Integer[] nbs = nb.toArray(new Integer[0]);

            for(int x = 0; x < nbs.length; ++x) {
               for(int y = x + 1; y < nbs.length; ++y) {
                  if (!adj.get(nbs[x]).contains(nbs[y])) {
                     ++fill;
                  }
               }
            }

            // A tie in both fill and degree keeps the earlier candidate, which is the lower index,
            // since free is ascending and insertion order is kept.
            if (fill < bestFill || fill == bestFill && nb.size() < bestDeg) {
               bestFill = fill;
               bestDeg = nb.size();
               best = cand;
            }
         }

         order[step++] = best;
         // Elimination joins all former neighbours, matching the product factor that elimination
         // forms.
         Set<Integer> nb = adj.remove(best);

         for(int x : nb) {
            Set<Integer> ax = adj.get(x);
            if (ax != null) {
               ax.remove(best);

               for(int y : nb) {
                  if (x != y) {
                     ax.add(y);
                  }
               }
            }
         }

         remaining.remove(best);
      }

      return order;
   }

   private static int indexOf(int[] vars, int v) {
      for(int i = 0; i < vars.length; ++i) {
         if (vars[i] == v) {
            return i;
         }
      }

      return -1;
   }

   private static boolean contains(int[] vars, int v) {
      for(int x : vars) {
         if (x == v) {
            return true;
         }
      }

      return false;
   }

   /**
    * Arrays hash by identity, so orders are cached per parentPos instance and are dropped once it
    * is unreachable; its contents must not change between calls that share it.
    */
   private static int[] cachedOrder(int[][] parentPos, OrderKey key) {
      Map<OrderKey, int[]> byKey = ORDERS.get(parentPos);
      return byKey == null ? null : byKey.get(key);
   }

   private static void storeOrder(int[][] parentPos, OrderKey key, int[] order) {
      ORDERS.computeIfAbsent(parentPos, (id) -> new ConcurrentHashMap<>()).put(key, order);
   }

   // Elimination orders cached per network structure (identity of parentPos)
   private static final Map<int[][], Map<OrderKey, int[]>> ORDERS = Collections.synchronizedMap(new WeakHashMap<>());

   private static final class OrderKey {
      final int[] sig;
      final int hash;

      /**
       * Per node it stores an observed bit, a stochastic bit, then one bit per parent for a
       * nonzero weight; e.g. m = 2 with node 1 having one parent gives 2*2 + 1 = 5 entries.
       */
      OrderKey(int m, int[][] parentPos, double[][] a, boolean[] observed, boolean[] stochastic) {
         int n = 2 * m;

         int i;
         for(i = 0; i < m; ++i) {
            n += parentPos[i].length;
         }

         this.sig = new int[n];
         i = 0;

         for(int k = 0; k < m; ++k) {
            this.sig[i++] = observed[k] ? 1 : 0;
            this.sig[i++] = stochastic[k] ? 1 : 0;

            for(int j = 0; j < parentPos[k].length; ++j) {
               this.sig[i++] = a[k][j] == 0.0D ? 0 : 1;
            }
         }

         this.hash = Arrays.hashCode(this.sig);
      }

      @Override
      public boolean equals(Object o) {
         // Comparing cached hashes first lets keys with different hashes skip the array
         // comparison.
         return o instanceof OrderKey && ((OrderKey)o).hash == this.hash && Arrays.equals(((OrderKey)o).sig, this.sig);
      }

      @Override
      public int hashCode() {
         return this.hash;
      }
   }
}

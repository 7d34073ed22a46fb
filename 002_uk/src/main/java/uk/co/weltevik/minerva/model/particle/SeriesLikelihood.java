/*
 * Computes time-series log-likelihoods, sampled paths and evidence conditioning for nodes of an
 * extended Bayesian network. Spec and ArOut each read a node's expression constants and function
 * arguments once, through their of method, and resolve the parent nodes that hold parameters.
 * Later calls pass a map from those parent nodes to values, and get back a log-likelihood or a
 * drawn path. Future point evidence and range evidence, keyed by step, is scored by
 * futureLogDensity and imposed on drawn paths by condition; both use points, given and boxOf,
 * which work in the predictive's scale, logged when Future.log is set. The static localLevel,
 * localTrend, draw and oneStepAhead methods run a one-state or two-state Kalman filter directly
 * over a data array.
 */
package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.util.model.Variable;

/**
 * Holds only static members and nested helpers; the private constructor blocks instances.
 */
public final class SeriesLikelihood {

   /**
    * Model codes. draw and oneStepAhead test only for LOCAL_TREND, so any other code runs the
    * one-state local-level recursion there.
    */
   public static final int LOCAL_LEVEL = 1;
   public static final int LOCAL_TREND = 2;

   /** Series nodes carry their data as constants: y0, y1, .., and the model id. */
   public static final String MARK = "__series";
   /** Output child: index of the series output it reads */
   public static final String OUT = "__seriesOut";
   public static final String M0 = "__m0";
   public static final String P0 = "__p0";
   public static final String P0S = "__p0s";
   /**
    * Name of the constant giving the first time index that counts in the likelihood; Spec.of reads
    * it with default 0.
    */
   public static final String START = "__start";
   /** AR forecast child: step k */
   public static final String AR_OUT = "__arOut";
   /**
    * AR_P overrides the AR order; an AR_PREC value above 0.5 makes the noise parent a precision
    * instead of a standard deviation.
    */
   public static final String AR_P = "__arP";
   public static final String AR_PREC = "__arPrec";

   private SeriesLikelihood() {}

   /** A node carrying a time-series log-likelihood: identified by its
     *  expression function or by the MARK constant. */
   public static boolean isSeriesNode(ExtendedNode node) {
       // functionName can return null; comparing with the literal on the left keeps that case
       // false instead of throwing.
       String f = functionName(node);
       // A node without expression variables gets an empty constants map, so it can qualify only
       // by one of the four function names.
       return "TimeSeries".equals(f) || "FactorModel".equals(f)
              || "NormalMixture".equals(f) || "MultiResponse".equals(f) || constants(node).containsKey(MARK);
   }

   /**
    * Returns null when the node has no function, the function has no name, or the getter throws a
    * RuntimeException.
    */
   static String functionName(ExtendedNode node) {
       ExtendedNodeFunction f;
       try {
           f = node.getCurrentNodeFunction();
       } catch (RuntimeException e) {
           return null;   // no expression function
       }
       if (f == null || f.getName() == null) return null;
       /* names may contain spaces; normalise them away */
       return f.getName().replace(" ", "");
   }

   /**
    * Each parameter goes through String.valueOf and is trimmed. Unlike functionName, no exception
    * is caught here; every caller in this class reaches it only after functionName has matched.
    */
   static List<String> arguments(ExtendedNode node) {
       List<String> out = new ArrayList<String>();
       List<?> ps = node.getCurrentNodeFunction().getParameters();
       if (ps != null) for (Object o : ps) out.add(String.valueOf(o).trim());
       return out;
   }

   /** The parent with a given name; throws when the name is not a parent. */
   static ExtendedNode parent(List<ExtendedNode> parents, String id, ExtendedNode node) {
       // Linear search by connection id; when ids repeat, the first matching parent wins.
       for (ExtendedNode q : parents) if (id.equals(q.getConnNodeId())) return q;
       throw new IllegalArgumentException("Time-series node '" + node.getConnNodeId()
           + "': '" + id + "' in its expression is not one of its parents.");
   }

   /** The node's expression constants by name: the set value, else the default. */
   static Map<String, Double> constants(ExtendedNode node) {
       // A fresh map is built on each call, so callers may add to it without touching the node.
       Map<String, Double> out = new HashMap<String, Double>();
       if (node.getExpressionVariables() == null) return out;
       for (Object vo : node.getExpressionVariables().getVariables()) {
           Variable v = (Variable) vo;
           // When two variables share a name, the later one overwrites the earlier.
           out.put(v.getName(), v.isValueSet() ? v.getValue() : v.getDefaultValue());
       }
       return out;
   }

   /** True when an ExtendedBN has any series function or series constant. */
   public static boolean hasSeries(ExtendedBN ebn) {
       // Unlike isSeriesNode, this also accepts the AR_OUT constant and tests constants only by
       // name, whether or not a value is set.
       for (Object o : ebn.getExtendedNodes()) {
           ExtendedNode n = (ExtendedNode) o;
           if (SeriesSyntax.isSeriesToken(functionName(n))) return true;
           if (n.getExpressionVariables() == null) continue;
           for (Object vo : n.getExpressionVariables().getVariables()) {
               String name = ((Variable) vo).getName();
               if (MARK.equals(name) || AR_OUT.equals(name)) return true;
           }
       }
       return false;
   }


   /** An AR forecast child: the AR recursion over its coefficient parents,
     *  unrolled from the observed lags, optionally conditioned on future
     *  point and range evidence. */
   static final class ArOut {
      /**
       * k is the step this node forecasts and the length of each future regressor row. ylag[i]
       * holds y_lag(i+1), so the most recent observation comes first.
       */
      int k; double[] ylag;
      /**
       * b0 is the optional intercept. noise is the sigma or sigma_prec parent, and precision says
       * to read it as a precision, giving sd = 1/sqrt(value).
       */
      ExtendedNode b0, noise; boolean precision;
      ExtendedNode[] phi;
      /**
       * Each xf row holds k future values for one regressor, in the same order as xExog.
       */
      ExtendedNode[] xExog; double[][] xf;          // regression coefficients and their future values
      ExtendedNode[][] xNode;                       // future regressor values given by nodes (null -> table constant)
      /**
       * Point and range evidence keyed by step; the code treats null and empty the same.
       */
      TreeMap<Integer, Double> future;
      TreeMap<Integer, double[]> ranges;

      /**
       * Returns null when the node has neither the AR_OUT constant nor an ARForecast function.
       */
      static ArOut of(ExtendedNode node, List<ExtendedNode> parents) {
         Map<String, Double> c = SeriesLikelihood.constants(node);
         Double mark = c.get(SeriesLikelihood.AR_OUT);
         boolean token = "ARForecast".equals(SeriesLikelihood.functionName(node));
         if (mark == null && !token) return null;
         ArOut a = new ArOut();
         // For the function form, k comes from the first argument. For the constant form, it is
         // the rounded AR_OUT value.
         a.k = token ? SeriesSyntax.step(SeriesLikelihood.arguments(node).get(0), "ARForecast")
                     : (int) Math.round(mark);
         // the model order defaults to the number of lag parents
         int lags = 0; boolean prec = false;
         for (ExtendedNode q : parents) {
            if (q.getConnNodeId().matches("b_lag\\d+")) lags++;
            if ("sigma_prec".equals(q.getConnNodeId())) prec = true;
         }
         int p = (int) Math.round(c.getOrDefault(SeriesLikelihood.AR_P, (double) Math.max(lags, 1)));
         // An explicit AR_PREC constant takes precedence over the presence of a sigma_prec parent.
         a.precision = c.containsKey(SeriesLikelihood.AR_PREC)
                       ? c.get(SeriesLikelihood.AR_PREC) > 0.5 : prec;
         a.ylag = new double[p];
         for (int i = 1; i <= p; i++)
            a.ylag[i-1] = c.getOrDefault("y_lag" + i, Double.NaN);
         a.phi = new ExtendedNode[p];
         List<ExtendedNode> exo = new ArrayList<ExtendedNode>();
         List<double[]> xs = new ArrayList<double[]>();
         // The order of the tests matters. b0, sigma, sigma_prec and b_lag<n> are tried before the
         // generic b_ prefix, so a b_lag parent with n above p is ignored rather than taken as a
         // regressor. A sigma parent that does not match the precision choice is also ignored.
         for (ExtendedNode q : parents) {
            String id = q.getConnNodeId();
            if ("b0".equals(id)) a.b0 = q;
            else if ("sigma".equals(id) && !a.precision) a.noise = q;
            else if ("sigma_prec".equals(id) && a.precision) a.noise = q;
            else if (id.matches("b_lag\\d+")) {
               // substring(5) drops the "b_lag" prefix and keeps the lag number.
               int i = Integer.parseInt(id.substring(5));
               if (i >= 1 && i <= p) a.phi[i - 1] = q;
            }
            else if (id.startsWith("b_")) {
               String tok = id.substring(2);      // b_<token>
               // For example, b_gdp with k = 2 reads x_gdp_1 and x_gdp_2; a missing constant stays
               // NaN unless a node supplies that step.
               double[] x = new double[a.k];
               for (int st = 1; st <= a.k; st++)
                  x[st-1] = c.getOrDefault("x_" + tok + "_" + st, Double.NaN);
               exo.add(q); xs.add(x);
            }
         }
         a.xExog = exo.toArray(new ExtendedNode[0]);
         a.xf = xs.toArray(new double[0][]);
         // future regressor values may be parent nodes named <token>_at_<step>;
         // the path reads them live
         a.xNode = new ExtendedNode[a.xExog.length][a.k];
         // The greedy group takes everything before the final _at_<digits>. For example, gdp_at_2
         // fills xNode[j][1] for the regressor whose parent is b_gdp. Steps outside 1..k are
         // ignored.
         for (ExtendedNode q : parents) {
            java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(.+)_at_(\\d+)").matcher(q.getConnNodeId());
            if (!m.matches()) continue;
            int st = Integer.parseInt(m.group(2));
            for (int j = 0; j < a.xExog.length; j++)
               if (a.xExog[j].getConnNodeId().equals("b_" + m.group(1)) && st >= 1 && st <= a.k)
                  a.xNode[j][st-1] = q;
         }
         // Checked after classification: every lag 1..p needs its own coefficient parent, and a
         // noise parent must exist.
         for (ExtendedNode f : a.phi) if (f == null) throw new IllegalArgumentException(
            "AR forecast '" + node.getConnNodeId() + "' is missing a lag coefficient.");
         if (a.noise == null) throw new IllegalArgumentException(
            "AR forecast '" + node.getConnNodeId() + "' is missing its noise parameter.");
         return a;
      }

      /** The forecast path over h steps for a parameter assignment; with no
        * rng it is the mean path. */
      double[] path(Map<ExtendedNode, Double> cont, int h, Random rng) {
         // For each step, mean = c0 + sum of phi_i times earlier values + sum of b_j times x_j.
         // For example, p = 1, y_lag1 = 10, c0 = 2, phi1 = 0.5 and no rng give step 1 = 2 + 0.5*10
         // = 7 and step 2 = 2 + 0.5*7 = 5.5.
         int p = ylag.length;
         // With no b0 parent the intercept is 0. Parameters missing from cont read as NaN through
         // val.
         double c0 = b0 == null ? 0 : val(cont, b0);
         double[] f = new double[p], b = new double[xExog.length];
         for (int i = 0; i < p; i++) f[i] = val(cont, phi[i]);
         for (int j = 0; j < xExog.length; j++) b[j] = val(cont, xExog[j]);
         double nv = val(cont, noise);
         // For example, a precision of 4 gives sd = 0.5.
         double sd = precision ? 1 / Math.sqrt(nv) : nv;
         // history: observed tail, then forecasts as they are generated
         double[] hist = new double[p + h];
         // hist keeps the observed lags oldest-first in slots 0..p-1, so y_lag1 sits at p-1. Step
         // st is then written to slot p+st-1.
         for (int i = 0; i < p; i++) hist[p-1-i] = ylag[i];   // y_lag1 is the most recent
         double[] out = new double[h];
         for (int st = 1; st <= h; st++) {
            double m = c0;
            // Lag i of step st reads hist[p+st-1-i]. For st = 1 and i = 1, that is hist[p-1],
            // which holds y_lag1.
            for (int i = 1; i <= p; i++) m += f[i-1] * hist[p + st - 1 - i];
            for (int j = 0; j < xExog.length; j++)
               m += b[j] * (xNode[j][st-1] != null ? val(cont, xNode[j][st-1]) : xf[j][st-1]);
            double y = m + (rng == null ? 0 : sd * rng.nextGaussian());
            // The drawn value, not the mean, feeds the later lags, so noise builds up along the
            // path.
            hist[p + st - 1] = y; out[st-1] = y;
         }
         return out;
      }

      /** The Gaussian predictive of the path: mean path, covariance through
        * the impulse weights, NaN at step 0. null when the noise scale is not
        * positive and finite. */
      SeriesModels.Future future(Map<ExtendedNode, Double> cont, int h) {
         // The noise scale is worked out as in path, so the predictive matches the sampled
         // recursion.
         double nv = val(cont, noise);
         double sd = precision ? 1 / Math.sqrt(nv) : nv;
         // !(sd > 0) rejects NaN as well as values that are zero or negative. The finiteness test
         // rejects a zero precision, which gives an infinite sd.
         if (!(sd > 0) || !Double.isFinite(sd)) return null;
         double[] m = path(cont, h, null);
         int p = ylag.length; double[] psi = new double[h];
         // The impulse weights are psi0 = 1 and psi_n = sum over i = 1..min(n,p) of phi_i times
         // psi_(n-i). For example, p = 1 and phi1 = 0.5 give 1, 0.5, 0.25.
         psi[0] = 1;
         for (int n = 1; n < h; n++)
            for (int i = 1; i <= Math.min(n, p); i++)
               psi[n] += val(cont, phi[i-1]) * psi[n - i];
         double[] mean = new double[h + 1]; double[][] cov = new double[h + 1][h + 1];
         // Slot 0 stands for the current value and is left undefined: its mean is NaN and its
         // covariance row and column stay zero.
         mean[0] = Double.NaN;
         for (int a = 1; a <= h; a++) {
            mean[a] = m[a-1];
            for (int b = a; b <= h; b++) {
               double v = 0;
               // cov(a,b) = sd^2 times the sum over s = 1..a of psi[a-s]*psi[b-s], for a <= b.
               // With phi1 = 0.5 and sd = 1, cov(1,1) = 1, cov(1,2) = 0.5 and cov(2,2) = 1.25.
               for (int s = 1; s <= a; s++) v += psi[a - s] * psi[b - s];
               cov[a][b] = cov[b][a] = sd * sd * v;
            }
         }
         return new SeriesModels.Future(mean, cov, false, false);
      }

      /** Log-density of the future evidence under the predictive. */
      double futureLogLik(Map<ExtendedNode, Double> cont) {
         // The predictive is built only as far as the last evidenced step, the highest key in
         // future or ranges.
         return SeriesLikelihood.futureLogDensity(
            future(cont, SeriesLikelihood.lastIndex(future, ranges)), future, ranges);
      }

      /** A drawn path, conditioned on the future point and range evidence
        * when there is any. */
      double[] conditionedPath(Map<ExtendedNode, Double> cont, int h, Random rng) {
         // The unconditioned path is wrapped in a Draw so condition can overwrite its forecasts in
         // place. The predictive's horizon is stretched to reach the furthest evidence.
         SeriesModels.Draw d = new SeriesModels.Draw();
         d.forecasts = path(cont, h, rng);
         // && binds tighter than ||, so this reads as: point evidence is present, or range
         // evidence is present.
         if (future != null && !future.isEmpty() || ranges != null && !ranges.isEmpty())
            SeriesLikelihood.condition(
               future(cont, Math.max(h, SeriesLikelihood.lastIndex(future, ranges))), future, ranges, d, rng);
         return d.forecasts;
      }

      private static double val(Map<ExtendedNode, Double> cont, ExtendedNode n) {
         // A parameter missing from the map gives NaN instead of an exception.
         Double v = cont.get(n); return v == null ? Double.NaN : v.doubleValue();
      }
   }

   static final class Spec {
      /**
       * y is indexed by time from y0, with NaN where no value was given. start is the first index
       * that counts in the likelihood.
       */
      int model; double[] y; int start; Map<String, Double> c;
      List<ExtendedNode> params; List<String> names;   // engine order
      TreeMap<Integer, Double> future;
      // future regressor values that are parent nodes: the likelihood reads them live
      List<ExtendedNode> futureX = new ArrayList<ExtendedNode>();
      /**
       * Set by callers. Each entry's [0] and [1] become the __tau<k> and __tauhi<k> inputs in
       * model().
       */
      TreeMap<Integer, double[]> times;
      TreeMap<Integer, double[]> ranges;
      /** Names of the future regressor values ("xf<j>_<k>", 0-based), index-aligned
        * with futureX. */
      List<String> futureXName = new ArrayList<String>();

      /** Is the value of regressor j at step k given by a parent node. */
      boolean futureXNode(int j, int k) {
         // j and the stored names are 0-based, but k here is 1-based, hence k - 1. For example,
         // the argument x2_at_3 is stored as "xf1_2", so futureXNode(1, 3) is true.
         return futureXName.contains("xf" + j + "_" + (k - 1));
      }

      static Spec of(ExtendedNode node, List<ExtendedNode> parents) {
         Map<String, Double> c = SeriesLikelihood.constants(node);
         boolean factor = "FactorModel".equals(SeriesLikelihood.functionName(node));
         boolean mixture = "NormalMixture".equals(SeriesLikelihood.functionName(node));
         boolean multi = "MultiResponse".equals(SeriesLikelihood.functionName(node));
         // token is true for the four series function names; otherwise only the MARK constant can
         // make this a series node.
         boolean token = factor || mixture || multi || "TimeSeries".equals(SeriesLikelihood.functionName(node));
         Double mark = c.get(SeriesLikelihood.MARK);
         if (mark == null && !token) return null;
         Spec s = new Spec();
         SeriesSyntax.Parsed parsed = null; List<String> args = null;
         if (token) {
            args = new ArrayList<String>();
            for (String a : SeriesLikelihood.arguments(node)) {
               Matcher fx = SeriesLikelihood.FUTURE_X.matcher(a);
               /* a TimeSeries argument x<j>_at_<k> is a future regressor value
                 given by a parent node */
               if (!factor && !mixture && !multi && fx.matches()) {
                  s.futureX.add(SeriesLikelihood.parent(parents, a, node));
                  // Converts both the regressor number and the step from 1-based to 0-based.
                  s.futureXName.add("xf" + (Integer.parseInt(fx.group(1))-1) + "_" + (Integer.parseInt(fx.group(2))-1));
               } else args.add(a);
            }
            // Reached when there are no arguments at all, or when every argument was a future
            // regressor.
            if (args.isEmpty()) throw new IllegalArgumentException("Time-series node '"
               + node.getConnNodeId() + "': TimeSeries needs its model, e.g. "
               + "TimeSeries(\"LocalLevel\", sw, sv).");
            // the first argument is parsed by the parser for this function
            try {
               parsed = factor ? SeriesSyntax.parseFactor(args.get(0))
                       : mixture ? SeriesSyntax.parseMixture(args.get(0))
                       : multi ? SeriesSyntax.parseMulti(args.get(0))
                       : SeriesSyntax.parse(args.get(0));
            } catch (IllegalArgumentException e) {
               // Rethrown with the node id prepended; the parser's exception is kept as the cause.
               throw new IllegalArgumentException("Time-series node '"
                  + node.getConnNodeId() + "': " + e.getMessage(), e);
            }
            // Parsed options overwrite node constants of the same name in this copy of the map.
            c.putAll(parsed.options);
            // regression coefficients are arguments the model string does not
            // count: the argument count must be exactly named + regressors
            int nx = args.size() - 1 - parsed.params.size();
            if (nx < 0 || nx != SeriesSyntax.regressors(c))
               throw new IllegalArgumentException("Time-series node '"
                  + node.getConnNodeId() + "': " + args.get(0) + " takes "
                  + parsed.params.size() + " parameters (" + String.join(", ", parsed.params) + ")"
                  + (SeriesSyntax.regressors(c) > 0 ? " and " + SeriesSyntax.regressors(c)
                     + " regression coefficients" : "")
                  + "; the expression gives " + (args.size() - 1) + ".");
            // __nx is kept only when there are regressors, so a leftover constant of that name
            // does not remain.
            if (nx > 0) c.put("__nx", (double) nx); else c.remove("__nx");
            // The parser's model code replaces any MARK constant.
            mark = (double) parsed.code;
         }
         s.model = (int) Math.round(mark);
         s.c = c;
         // the length is the highest y<t> constant, or __n if larger
         int T = 0;
         // For example, constants y0 and y2 with __n = 5 give T = max(3, 5) = 5, and y1, y3 and y4
         // become NaN. Names such as y_lag1 do not match the pattern.
         for (String k : c.keySet())
            if (k.matches("y\\d+")) T = Math.max(T, Integer.parseInt(k.substring(1)) + 1);
         Double len = c.get("__n");
         if (len != null) T = Math.max(T, (int) Math.round(len));
         s.y = new double[T];
         for (int t = 0; t < T; t++) {
            Double v = c.get("y" + t);
            s.y[t] = v == null ? Double.NaN : v;   // missing values are NaN
         }
         // The check comes after the fill loop, which does nothing when T is 0.
         if (T == 0) throw new IllegalArgumentException("Time-series node '"
            + node.getConnNodeId() + "' has no data (constants y0, y1, ..).");
         if (token) {
            SeriesSyntax.defaults(parsed, c, s.y);
            s.params = new ArrayList<ExtendedNode>();
            s.names = new ArrayList<String>(parsed.params);
            // Parameters start at argument 1, so params and names stay index-aligned. Names past
            // the model's own become beta1, beta2, and so on. For example, params [sw, sv] with
            // four arguments give sw, sv, beta1.
            for (int j = 1; j < args.size(); j++) {
               s.params.add(SeriesLikelihood.parent(parents, args.get(j), node));
               // regression coefficients are named beta1, beta2, ..
               if (j > parsed.params.size()) s.names.add("beta" + (j - parsed.params.size()));
            }
         } else {
            // In the MARK form, every parent is a parameter and is named by its own id.
            s.params = new ArrayList<ExtendedNode>(parents);
            s.names = new ArrayList<String>();
            for (ExtendedNode q : parents) s.names.add(q.getConnNodeId());
         }
         s.start = (int) Math.round(c.getOrDefault(SeriesLikelihood.START, 0.0));
         return s;
      }

      /** The model over this data for a parameter assignment. */
      SeriesModels.Model model(Map<ExtendedNode, Double> cont) {
         // A parameter with no value in cont is left out of the map rather than set to NaN.
         Map<String, Double> p = new HashMap<String, Double>();
         for (int j = 0; j < params.size(); j++) {
            Double v = cont.get(params.get(j));
            if (v != null) p.put(names.get(j), v);
         }
         // future regressor values read live from their nodes
         for (int j = 0; j < futureX.size(); j++) {
            Double v = cont.get(futureX.get(j));
            if (v != null) { p.put(futureXName.get(j), v); }
         }
         if (times != null) for (Map.Entry<Integer, double[]> e : times.entrySet()) {
            p.put("__tau" + e.getKey(), e.getValue()[0]);
            p.put("__tauhi" + e.getKey(), e.getValue()[1]);
         }
         return SeriesModels.of(model, c, y, start, p);
      }

      /** The data log-likelihood, plus the log-density of any future
        * evidence when the data log-likelihood is finite. */
      double logLik(Map<ExtendedNode, Double> cont) {
         SeriesModels.Model m = model(cont);
         // The future-evidence term is added only when ll exceeds -Infinity, a test that NaN also
         // fails.
         double ll = m.logLik();
         int last = SeriesLikelihood.lastIndex(future, ranges);
         if ((future != null && !future.isEmpty() || ranges != null && !ranges.isEmpty()) && ll > Double.NEGATIVE_INFINITY)
            return ll + SeriesLikelihood.futureLogDensity(m.future(Math.max(1, last)), future, ranges);
         return ll;
      }

      /** One draw: { {now}, null, forecasts, change times }, conditioned on
        * any future evidence. */
      double[][] draw(Map<ExtendedNode, Double> cont, int h, Random rng) {
         // Builds the model for this assignment, then uses the overload below.
         return draw(model(cont), h, rng);
      }

      double[][] draw(SeriesModels.Model m, int h, Random rng) {
         SeriesModels.Draw d = m.draw(h, rng, false);
         if (future != null && !future.isEmpty() || ranges != null && !ranges.isEmpty())
            SeriesLikelihood.condition(
               m.future(Math.max(1, Math.max(h, SeriesLikelihood.lastIndex(future, ranges)))), future, ranges, d, rng);
         // The second slot is always null. Change times become an empty array when the draw has
         // none.
         return new double[][] { { d.now }, null, d.forecasts,
            d.times == null ? new double[0] : d.times };
      }
   }

   // future regressor value arguments: x<j>_at_<step>, both 1-based
   static final Pattern FUTURE_X = Pattern.compile("x(\\d+)_at_(\\d+)");

   /** Log-density of the evidenced future values under the multi-step
     * predictive, plus the log-probability of any range evidence. -Inf when
     * the evidence is outside the predictive or not positive on a log scale. */
   static double futureLogDensity(SeriesModels.Future f, Map<Integer, Double> ev) {
      // Scores point evidence only, with no range term.
      return futureLogDensity(f, ev, null);
   }

   static double futureLogDensity(SeriesModels.Future f, Map<Integer, Double> pts, Map<Integer, double[]> rgs) {
      if (f == null) return Double.NEGATIVE_INFINITY;
      // points returns null when a step lies outside the predictive, or when a logged predictive
      // gets a value that is not positive.
      Pts po = points(f, pts);
      if (po == null) return Double.NEGATIVE_INFINITY;
      double ll = 0;
      int n = po.o.length;
      // With no point evidence, ll stays 0 and only the range probability counts.
      if (n > 0) {
         double[][] c = new double[n][n];
         for (int i = 0; i < n; i++) for (int j = 0; j < n; j++) c[i][j] = f.cov[po.o[i]][po.o[j]];
         // A covariance that cholStrict cannot factor makes the evidence impossible.
         double[][] L = SeriesModels.cholStrict(c);
         if (L == null) return Double.NEGATIVE_INFINITY;
         double q = 0, ld = 0; double[] z = new double[n];
         // Forward substitution solves L z = e - mean, so q = r' C^-1 r and ld is half the
         // log-determinant. For example, one point with variance 4, mean 0 and value 2 gives L =
         // 2, z = 1, q = 1 and ld = log 2.
         for (int i = 0; i < n; i++) {
            double v = po.e[i] - f.mean[po.o[i]];
            for (int j = 0; j < i; j++) v -= L[i][j] * z[j];
            z[i] = v / L[i][i];
            if (!Double.isFinite(z[i])) return Double.NEGATIVE_INFINITY;
            q += z[i] * z[i]; ld += Math.log(L[i][i]);
         }
         // jac adds -sum log v, so on a logged predictive the density is for the original values.
         ll = -0.5 * (n * SeriesModels.LOG2PI + q) - ld + po.jac;
      }
      if (rgs != null && !rgs.isEmpty()) {
         // The range box uses the Gaussian already conditioned on the point evidence, so the
         // product is the joint probability.
         double[] box = boxOf(f, po, rgs);
         if (box == null) return Double.NEGATIVE_INFINITY;
         double pb = GaussianBox.boxProbability(box);
         // A zero or NaN box probability gives -Infinity.
         return pb > 0 ? ll + Math.log(pb) : Double.NEGATIVE_INFINITY;
      }
      return ll;
   }

   /**
    * o holds the evidenced step indices and e their values, logged when the predictive is logged.
    * jac accumulates -log v for the Jacobian.
    */
   private static final class Pts { int[] o; double[] e; double jac; }

   /**
    * A null map gives empty arrays. Entries are taken in the map's iteration order, which is
    * ascending by step for a TreeMap.
    */
   private static Pts points(SeriesModels.Future f, Map<Integer, Double> ev) {
      Pts p = new Pts();
      p.o = new int[ev == null ? 0 : ev.size()];
      p.e = new double[p.o.length];
      if (p.o.length == 0) return p;
      int a = 0;
      for (Map.Entry<Integer, Double> en : ev.entrySet()) {
         int k = en.getKey(); double v = en.getValue();
         // A step past the predictive, or step 0 when there is no current value, rejects all the
         // evidence.
         if (k >= f.mean.length || k == 0 && !f.hasNow) return null;
         if (f.log) {
            // !(v > 0) rejects zero, negative values and NaN before the log is taken.
            if (!(v > 0)) return null;
            p.jac -= Math.log(v);
            v = Math.log(v);
         }
         p.o[a] = k; p.e[a++] = v;
      }
      return p;
   }


   /** Conditional Gaussian of the steps T given the point evidence, in the
     * predictive's (possibly logged) scale: mean [1][nt], covariance [nt][nt]. */
   private static double[][][] given(SeriesModels.Future f, Pts po, int[] T) {
      // Standard Gaussian conditioning: m = mu_T + C_To C_oo^-1 (e - mu_o) and C = C_TT - C_To
      // C_oo^-1 C_oT.
      int nt = T.length, n = po.o.length;
      double[][] m = new double[1][nt], c = new double[nt][nt];
      for (int i = 0; i < nt; i++) {
         m[0][i] = f.mean[T[i]];
         for (int j = 0; j < nt; j++) c[i][j] = f.cov[T[i]][T[j]];
      }
      // With no points, the result is just the prior marginal over T.
      if (n == 0) return new double[][][] { m, c };
      double[][] coo = new double[n][n], cot = new double[n][nt], w;
      double[][] y, r = new double[n][1];
      for (int i = 0; i < n; i++) {
         r[i][0] = po.e[i] - f.mean[po.o[i]];
         for (int j = 0; j < n; j++) coo[i][j] = f.cov[po.o[i]][po.o[j]];
         // cot holds C_oT; the update reads cot[a][i] as C_To(i,a) by symmetry.
         for (int j = 0; j < nt; j++) cot[i][j] = f.cov[po.o[i]][T[j]];
      }
      // w = C_oo^-1 r drives the mean shift, and y = C_oo^-1 C_oT drives the covariance reduction.
      w = SeriesModels.solveSpd(coo, r);
      y = SeriesModels.solveSpd(coo, cot);
      for (int i = 0; i < nt; i++) {
         for (int a = 0; a < n; a++) m[0][i] += cot[a][i] * w[a][0];
         for (int j = 0; j < nt; j++) for (int a = 0; a < n; a++) c[i][j] -= cot[a][i] * y[a][j];
      }
      return new double[][][] { m, c };
   }

   private static double[] boxOf(SeriesModels.Future f, Pts po, Map<Integer, double[]> rgs) {
      int[] r = new int[rgs.size()]; double[][] lim = new double[rgs.size()][]; int a = 0;
      for (Map.Entry<Integer, double[]> en : rgs.entrySet()) {
         int k = en.getKey();
         // Only two range steps are supported; a third entry makes the box null.
         if (k >= f.mean.length || k == 0 && !f.hasNow || a >= 2) return null;
         double lo = en.getValue()[0], hi = en.getValue()[1];
         if (f.log) {
            if (!(hi > 0)) return null;
            // On a log scale, a lower limit at or below 0 becomes -Infinity, and an upper limit at
            // or below 0 is rejected.
            lo = lo > 0 ? Math.log(lo) : Double.NEGATIVE_INFINITY;
            hi = Math.log(hi);
         }
         r[a] = k; lim[a++] = new double[] { lo, hi };
      }
      double[][][] g = given(f, po, r);
      // The 14-slot layout passed to GaussianBox: [0] is the range count, [5] and [6] the
      // conditional means, [7], [8] and [9] the variances and covariance, and [10..13] the limits.
      // Slots 1 to 4 stay zero.
      double[] p = new double[14]; p[0] = r.length; p[5] = g[0][0][0]; p[7] = g[1][0][0];
      p[10] = lim[0][0]; p[11] = lim[0][1];
      if (r.length == 2) { p[6] = g[0][0][1]; p[8] = g[1][0][1]; p[9] = g[1][1][1]; p[12] = lim[1][0]; p[13] = lim[1][1]; }
      // Null when a conditional variance is not positive, for example a range on a step already
      // fixed by a point, whose conditional variance is 0.
      return p[7] > 0 && (r.length != 2 || p[9] > 0) ? p : null;
   }

   /** Conditions a drawn path on point and range evidence under the
     * predictive: points are fixed, range values drawn from the truncated
     * Gaussian (its mean without rng), and the rest of the path is adjusted
     * by Gaussian regression. */
   static void condition(SeriesModels.Future f, Map<Integer, Double> ev, SeriesModels.Draw d) {
      // Points only, with no ranges and no rng.
      condition(f, ev, null, d, null);
   }

   static void condition(SeriesModels.Future f, Map<Integer, Double> ev, Map<Integer, double[]> rgs, SeriesModels.Draw d, Random rnd) {
      if (f == null) return;
      // dim counts slot 0 plus the steps covered by both the draw and the predictive. For example,
      // h = 5 and f.mean.length = 4 give dim = 4, covering slot 0 and steps 1 to 3.
      int h = d.forecasts.length, dim = Math.min(h, f.mean.length - 1) + 1;
      double[] x = new double[dim];
      for (int k = 0; k < dim; k++) {
         double v = k == 0 ? d.now : d.forecasts[k - 1];
         // The work is done in the predictive's scale and mapped back with exp at the end.
         x[k] = f.log ? Math.log(v) : v;
      }
      Pts po = points(f, ev);
      if (po == null) return;
      int n = po.o.length;
      // Evidence beyond dim, or a non-finite drawn value at an evidenced step, leaves the draw
      // unchanged.
      for (int i = 0; i < n; i++) if (po.o[i] >= dim || !Double.isFinite(x[po.o[i]])) return;
      // Each slot is shifted by C_k,o C_oo^-1 (e - x_o), which moves a draw from the predictive to
      // one from the predictive conditioned on the points.
      if (n > 0) {
         double[][] c = new double[n][n], r = new double[n][1], w;
         for (int i = 0; i < n; i++) {
            r[i][0] = po.e[i] - x[po.o[i]];
            for (int j = 0; j < n; j++) c[i][j] = f.cov[po.o[i]][po.o[j]];
         }
         w = SeriesModels.solveSpd(c, r);
         for (int k = 0; k < dim; k++) {
            // Slot 0 is left alone when the predictive has no current value.
            if (k == 0 && !f.hasNow) continue;
            double s = 0;
            for (int i = 0; i < n; i++) s += f.cov[k][po.o[i]] * w[i][0];
            x[k] += s;
         }
      }

      // Range targets are fixed first. The rest of the path is then shifted by the covariance
      // conditioned on the points, which leaves the points in place.
      if (rgs != null && !rgs.isEmpty()) {
         double[] box = boxOf(f, po, rgs);
         if (box == null) return;
         int nr = (int) box[0]; int[] ri = new int[nr];
         // Returning here leaves d untouched, because x is written back only at the end.
         int a = 0; for (int k : rgs.keySet()) { if (k >= dim) return; ri[a++] = k; }
         double[] t;
         // With no rng, the range steps take the box means. One range uses a truncated univariate
         // draw, and two use drawBox.
         if (rnd == null) { double[] bm = GaussianBox.boxMoments(box); t = nr == 1 ? new double[] { bm[0] } : new double[] { bm[0], bm[1] }; }
         else if (nr == 1) t = new double[] { GaussianBox.truncDraw(box[5], box[7], box[10], box[11], rnd.nextDouble()) };
         else { double[][] tb = GaussianBox.drawBox(box, 1, rnd); t = new double[] { tb[0][0], tb[1][0] }; }
         // all lists the slots to adjust, skipping slot 0 when there is no current value. pos maps
         // a step to its row in cc; for example, without a current value step 3 is row 2.
         int[] all = new int[f.hasNow ? dim : dim - 1]; int k = f.hasNow ? 0 : 1, j = 0;
         for (; k < dim; k++) all[j++] = k;
         double[][] cc = given(f, po, all)[1], crr = new double[nr][nr], w, r = new double[nr][1];
         int[] pos = new int[nr];
         for (int i = 0; i < nr; i++) pos[i] = f.hasNow ? ri[i] : ri[i] - 1;
         for (int i = 0; i < nr; i++) {
            r[i][0] = t[i] - x[ri[i]];
            for (int j1 = 0; j1 < nr; j1++) crr[i][j1] = cc[pos[i]][pos[j1]];
         }
         w = SeriesModels.solveSpd(crr, r);
         // Every slot moves by its conditional covariance with the range steps times the solved
         // weights.
         for (int j1 = 0; j1 < all.length; j1++) { double s = 0; for (int i = 0; i < nr; i++) s += cc[j1][pos[i]] * w[i][0]; x[all[j1]] += s; }
         for (int i = 0; i < nr; i++) x[ri[i]] = t[i];
      }
      // Evidenced points are written exactly, so rounding in the adjustments cannot move them.
      for (int i = 0; i < n; i++) x[po.o[i]] = po.e[i];
      if (f.hasNow) d.now = f.log ? Math.exp(x[0]) : x[0];
      for (int k = 1; k < dim; k++) d.forecasts[k - 1] = f.log ? Math.exp(x[k]) : x[k];
   }

   /** Conditional marginal moments of a Gaussian predictive. Index 0 is NaN unless the predictive has a current value. */
   public static double[][] conditionalMoments(SeriesModels.Future f, Map<Integer, Double> ev) {
      // Returns null for a missing predictive or for evidence that points rejects.
      if (f == null) return null; Pts po = points(f, ev); if (po == null) return null;
      int dim = f.mean.length; int[] all = new int[dim]; for (int k = 0; k < dim; k++) all[k] = k;
      double[][][] g = given(f, po, all); double[] mean = g[0][0], var = new double[dim];
      // Negative conditional variances from rounding are clamped to 0.
      for (int k = 0; k < dim; k++) var[k] = Math.max(0, g[1][k][k]);
      // Evidenced steps take their exact value with zero variance.
      for (int i = 0; i < po.o.length; i++) { mean[po.o[i]] = po.e[i]; var[po.o[i]] = 0; }
      if (!f.hasNow) { mean[0] = Double.NaN; var[0] = Double.NaN; }
      return new double[][] { mean, var };
   }

   /** Conditional mean and flattened joint covariance of future steps 1..h. */
   public static double[][] conditionalJoint(SeriesModels.Future f, Map<Integer, Double> ev, int h) {
      // Returns null when the predictive has fewer than h future steps. Null evidence counts as
      // empty.
      if (f == null || f.mean.length < h + 1) return null; Pts po = points(f, ev == null ? Collections.<Integer, Double>emptyMap() : ev); if (po == null) return null;
      int[] t = new int[h]; for (int k = 0; k < h; k++) t[k] = k + 1; double[][][] g = given(f, po, t);
      // Row-major: the covariance of steps i+1 and j+1 sits at i*h + j.
      double[] flat = new double[h * h]; for (int i = 0; i < h; i++) for (int j = 0; j < h; j++) flat[i * h + j] = g[1][i][j];
      return new double[][] { g[0][0], flat };
   }

   /** A forecast path drawn from the model, conditioned on point and range evidence. */
   public static double[] conditionedForecastDraw(SeriesModels.Model m, int h, Map<Integer, Double> pts, Map<Integer, double[]> rgs, Random rng) {
      // Copies into TreeMaps so lastIndex can use lastKey and the evidence is processed in step
      // order.
      TreeMap<Integer, Double> tp = pts == null ? null : new TreeMap<Integer, Double>(pts);
      TreeMap<Integer, double[]> tr = rgs == null ? null : new TreeMap<Integer, double[]>(rgs);
      SeriesModels.Draw d = m.draw(h, rng, false);
      SeriesLikelihood.condition(m.future(Math.max(1, Math.max(h, SeriesLikelihood.lastIndex(tp, tr)))), tp, tr, d, rng);
      return d.forecasts;
   }

   /**
    * Returns 0 when both maps are null or empty. For example, points at step 2 and a range at step
    * 5 give 5.
    */
   static int lastIndex(TreeMap<Integer, Double> pts, TreeMap<Integer, double[]> rgs) {
      int k = 0;
      if (pts != null && !pts.isEmpty()) k = Math.max(k, pts.lastKey());
      if (rgs != null && !rgs.isEmpty()) k = Math.max(k, rgs.lastKey());
      return k;
   }

   /** Which output of the series a node reads, from its expression or its
     * OUT constant; null when it reads none. */
   static Integer outputIndex(ExtendedNode node, List<ExtendedNode> parents) {
      String f = functionName(node);
      // The current state is output 0.
      if ("SeriesState".equals(f)) return 0;
      if ("MultiResponseValue".equals(f)) {
         List<String> a = arguments(node);
         if (a.size() != 2) throw new IllegalArgumentException("'" + node.getConnNodeId()
            + "': " + f + "(data, which value) - given " + a.size() + " arguments.");
         // The second argument is the output index.
         return SeriesSyntax.step(a.get(1), f);
      }
      if ("SeriesForecast".equals(f) || "SeriesChangeTime".equals(f)) {
         // the number of series is read off the parent TimeSeries model string
         List<String> a = arguments(node);
         ExtendedNode ser = a.isEmpty() ? null : parent(parents, a.get(0), node);

         int nv = 1;
         // Only a TimeSeries parent is parsed for __nv; any other parent leaves nv at 1.
         if (ser != null && "TimeSeries".equals(functionName(ser))) {
            SeriesSyntax.Parsed ps = SeriesSyntax.parse(arguments(ser).get(0));
            if (ps.options.containsKey("__nv")) nv = (int) Math.round(ps.options.get("__nv"));
         }
         /* forecasts are +k, change times -k; a forecast of a multi-series
           model takes the series as a third argument */
         boolean three = "SeriesForecast".equals(f) && nv > 1;
         if (a.size() != (three ? 3 : 2)) throw new IllegalArgumentException("'" + node.getConnNodeId()
            + "': " + (three ? f + "(series, step, which series 1 to " + nv + ")"
                      : f + "(series, step)")
            + " - given " + a.size() + " arguments.");
         int k = SeriesSyntax.step(a.get(1), f);
         if (three) {
            int i = SeriesSyntax.step(a.get(2), f);
            if (i > nv) throw new IllegalArgumentException("'" + node.getConnNodeId()
               + "': the VAR has " + nv + " series.");
            // For example, nv = 3, k = 2 and i = 1 give 4, while step 1 covers series 1 to 3 as
            // outputs 1 to 3.
            return (k - 1) * nv + i;             // 1-based, series index innermost
         }
         return "SeriesForecast".equals(f) ? k : -k;
      }
      Double k = constants(node).get(SeriesLikelihood.OUT);
      // Falls back to the OUT constant, rounded, or returns null when there is none.
      return k == null ? null : (int) Math.round(k);
   }


   /** Kalman filter log-likelihood for the Gaussian local-level model. */
   public static double localLevel(double[] y, double sw, double sv,
                                   double m0, double p0) {
      return localLevel(y, sw, sv, m0, p0, 0);
   }

   /** Kalman filter log-likelihood for the local-level model; t < start does not count. */
   public static double localLevel(double[] y, double sw, double sv,
                                   double m0, double p0, int start) {
      // sw may be 0, but sv and p0 must be positive; NaN parameters fail this test as well.
      if (!(sw >= 0 && sv > 0 && p0 > 0))
         return Double.NEGATIVE_INFINITY;
      // level = level + w (state noise), y = level + v
      double q = sw * sw, r = sv * sv;
      double m = m0, p = p0, ll = 0;
      double log2pi = Math.log(2 * Math.PI);
      for (int t = 0; t < y.length; t++) {
         // The prior is used as given at t = 0; before each later step the variance grows by q.
         if (t > 0) p += q;                    // time update
         double yt = y[t];
         // A missing value skips the update, but its time step still adds q, so uncertainty keeps
         // growing.
         if (Double.isNaN(yt)) continue;       // missing: skip correction
         double s = p + r;                     // innovation variance
         double e = yt - m;
         // Values before start still update the filter but add nothing to the sum. For example, y
         // = {1}, m0 = 0, p0 = 1 and sv = 1 give s = 2, e = 1 and ll = -0.5(log 2pi + log 2 +
         // 0.5).
         if (t >= start) ll += -0.5 * (log2pi + Math.log(s) + e * e / s);
         double k = p / s;
         m += k * e;
         // p becomes p*r/s, the posterior variance after the update.
         p *= (1 - k);
      }
      return ll;
   }

   /** Kalman filter log-likelihood for the Gaussian local-trend model. */
   public static double localTrend(double[] y, double sw, double sz, double sv,
                                   double m0, double p0, double p0s) {
      return localTrend(y, sw, sz, sv, m0, p0, p0s, 0);
   }

   /** Kalman filter log-likelihood for the local-trend model; t < start does not count. */
   public static double localTrend(double[] y, double sw, double sz, double sv,
                                   double m0, double p0, double p0s, int start) {
      if (!(sw >= 0 && sz >= 0 && sv > 0 && p0 > 0 && p0s > 0))
         return Double.NEGATIVE_INFINITY;
      double q = sw * sw, qz = sz * sz, r = sv * sv;
      // level and slope move together before the measurement update
      double a = m0, b = 0, p11 = p0, p12 = 0, p22 = p0s, ll = 0;
      double log2pi = Math.log(2 * Math.PI);
      for (int t = 0; t < y.length; t++) {
         if (t > 0) {
            a += b;                            // level absorbs the local slope
            // Transition [[1,1],[0,1]]: P' = F P F' + diag(q, qz), which is why p11 picks up 2*p12
            // + p22.
            double n11 = p11 + 2 * p12 + p22 + q, n12 = p12 + p22, n22 = p22 + qz;
            p11 = n11; p12 = n12; p22 = n22;
         }
         double yt = y[t];
         if (Double.isNaN(yt)) continue;
         double s = p11 + r, e = yt - a;
         if (t >= start) ll += -0.5 * (log2pi + Math.log(s) + e * e / s);
         // Only the level is observed, so the innovation variance is p11 + r and the gains are the
         // state covariances with the level divided by s.
         double k1 = p11 / s, k2 = p12 / s;
         a += k1 * e; b += k2 * e;
         // n22 uses the old p12, because all three values are computed before any is assigned.
         double n11 = p11 - k1 * p11, n12 = p12 - k1 * p12, n22 = p22 - k2 * p12;
         p11 = n11; p12 = n12; p22 = n22;
      }
      return ll;
   }

   /** Forward-filtering backward-sampling draw of the states, then h forecast
     * steps: { level, slope (trend only), forecasts }. With no rng it gives
     * the smoothed means and the mean forecast. */
   public static double[][] draw(int model, double[] y, double sw, double sz, double sv,
                                 double m0, double p0, double p0s, int h, Random rng) {
      int T = y.length;
      boolean trend = model == LOCAL_TREND;
      double q = sw * sw, qz = sz * sz, r = sv * sv;
      // The filtered moments for each step are kept for the backward sampling pass.
      double[] fa = new double[T], fb = new double[T];
      double[] f11 = new double[T], f12 = new double[T], f22 = new double[T];
      // For local level, p12 and p22 stay 0, so the gain k2 is 0 and b stays 0.
      double a = m0, b = 0, p11 = p0, p12 = 0, p22 = trend ? p0s : 0;
      for (int t = 0; t < T; t++) {
         if (t > 0) {
            if (trend) {
               a += b;
               double n11 = p11 + 2 * p12 + p22 + q, n12 = p12 + p22, n22 = p22 + qz;
               p11 = n11; p12 = n12; p22 = n22;
            } else p11 += q;
         }
         if (!Double.isNaN(y[t])) {
            double s = p11 + r, e = y[t] - a;
            double k1 = p11 / s, k2 = p12 / s;
            a += k1 * e; b += k2 * e;
            double n11 = p11 - k1 * p11, n12 = p12 - k1 * p12, n22 = p22 - k2 * p12;
            p11 = n11; p12 = n12; p22 = n22;
         }
         fa[t] = a; fb[t] = b; f11[t] = p11; f12[t] = p12; f22[t] = p22;
      }

      double[] lev = new double[T], slo = trend ? new double[T] : null;
      // The last state is drawn from its filtered distribution, and each earlier state is drawn
      // given the one after it.
      double[] st = gauss2(fa[T - 1], fb[T - 1], f11[T - 1], f12[T - 1], trend ? f22[T - 1] : 0, trend, rng);
      lev[T - 1] = st[0]; if (trend) slo[T - 1] = st[1];
      for (int t = T - 2; t >= 0; t--) {
         if (!trend) {
            // One-state smoothing: g = f11/(f11 + q), mean = fa + g*(next - fa) and var = f11*(1 -
            // g).
            double pp = f11[t] + q, g = f11[t] / pp;
            double mean = fa[t] + g * (lev[t + 1] - fa[t]);
            double var = f11[t] - g * f11[t];
            lev[t] = mean + (rng == null || var <= 0 ? 0.0 : Math.sqrt(var) * rng.nextGaussian());
         } else {
            // c is the predicted covariance F P F' + Q, and x = P F'. The gain G = x c^-1 uses the
            // explicit 2x2 inverse.
            double c11 = f11[t] + 2 * f12[t] + f22[t] + q, c12 = f12[t] + f22[t], c22 = f22[t] + qz;
            double det = c11 * c22 - c12 * c12;
            double x11 = f11[t] + f12[t], x12 = f12[t], x21 = f12[t] + f22[t], x22 = f22[t];
            double i11 = c22 / det, i12 = -c12 / det, i22 = c11 / det;
            double g11 = x11 * i11 + x12 * i12, g12 = x11 * i12 + x12 * i22;
            double g21 = x21 * i11 + x22 * i12, g22 = x21 * i12 + x22 * i22;
            double d1 = lev[t + 1] - (fa[t] + fb[t]), d2 = slo[t + 1] - fb[t];
            double ma = fa[t] + g11 * d1 + g12 * d2, mb = fb[t] + g21 * d1 + g22 * d2;
            // v = P - G c G'. Rounding can make its diagonal slightly negative, so the diagonal is
            // clamped before sampling.
            double v11 = f11[t] - (g11 * (c11 * g11 + c12 * g12) + g12 * (c12 * g11 + c22 * g12));
            double v12 = f12[t] - (g11 * (c11 * g21 + c12 * g22) + g12 * (c12 * g21 + c22 * g22));
            double v22 = f22[t] - (g21 * (c11 * g21 + c12 * g22) + g22 * (c12 * g21 + c22 * g22));
            double[] s2 = gauss2(ma, mb, Math.max(v11, 0), v12, Math.max(v22, 0), true, rng);
            lev[t] = s2[0]; slo[t] = s2[1];
         }
      }

      double[] fc = new double[h];
      double la = lev[T - 1], lb = trend ? slo[T - 1] : 0;
      // Forecasts start from the last sampled state. Without rng they are the straight line la +
      // k*lb; for example, level 10 and slope 1 give 11, 12, 13.
      for (int k = 0; k < h; k++) {
         la += lb + (rng == null ? 0.0 : sw * rng.nextGaussian());
         // Slope noise is added after the level moves, so it first affects the next step.
         if (trend) lb += (rng == null ? 0.0 : sz * rng.nextGaussian());
         fc[k] = la + (rng == null ? 0.0 : sv * rng.nextGaussian());
      }
      return new double[][] { lev, slo, fc };
   }

   /** One-step-ahead predictive means and variances without sampling. */
   public static double[][] oneStepAhead(int model, double[] y, double sw, double sz, double sv,
                                         double m0, double p0, double p0s) {
      int T = y.length;
      boolean trend = model == LOCAL_TREND;
      double q = sw * sw, qz = sz * sz, r = sv * sv;
      double[] mean = new double[T], var = new double[T];
      double a = m0, b = 0, p11 = p0, p12 = 0, p22 = trend ? p0s : 0;
      for (int t = 0; t < T; t++) {
         if (t > 0) {
            if (trend) {
               a += b;
               double n11 = p11 + 2 * p12 + p22 + q, n12 = p12 + p22, n22 = p22 + qz;
               p11 = n11; p12 = n12; p22 = n22;
            } else p11 += q;
         }
         // Recorded before the update, so these are the moments of y[t] given y[0..t-1]; missing
         // steps get them too.
         mean[t] = a; var[t] = p11 + r;
         if (!Double.isNaN(y[t])) {
            double s = p11 + r, e = y[t] - a;
            double k1 = p11 / s, k2 = p12 / s;
            a += k1 * e; b += k2 * e;
            double n11 = p11 - k1 * p11, n12 = p12 - k1 * p12, n22 = p22 - k2 * p12;
            p11 = n11; p12 = n12; p22 = n22;
         }
      }
      return new double[][] { mean, var };
   }

   private static double[] gauss2(double ma, double mb, double v11, double v12, double v22,
                                  boolean two, Random rng) {
      // Without rng the means are returned unchanged.
      if (rng == null) return new double[] { ma, mb };
      // In one dimension only the first component is sampled; mb passes through.
      if (!two) return new double[] { ma + Math.sqrt(Math.max(v11, 0)) * rng.nextGaussian(), mb };
      // 2x2 Cholesky factor: l21 = v12/l11, with zero used when l11 is 0, and l22 clamped at 0 to
      // absorb rounding.
      double l11 = Math.sqrt(Math.max(v11, 0)), l21 = l11 > 0 ? v12 / l11 : 0;
      double l22 = Math.sqrt(Math.max(v22 - l21 * l21, 0));
      double z1 = rng.nextGaussian(), z2 = rng.nextGaussian();
      return new double[] { ma + l11 * z1, mb + l21 * z1 + l22 * z2 };
   }
}

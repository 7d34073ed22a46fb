package uk.co.weltevik.minerva.model.constructs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declarative model-building constructs. A construct turns a parameter spec
 * plus data into a complete network.
 *
 * <p>A construct request names one instance of a construct:
 * {@code {tree, tables, groupLabel}} - the parameterised-tree shape, kept as
 * the default construct - or a named construct: {@code {construct, spec}}
 * (e.g. {@code betaBinomial}).
 */
public final class Constructs {

    /** Construct name - a Beta-Binomial plate. */
    public static final String BETA_BINOMIAL = "betaBinomial";
    public static final String NORMAL = "normal";
    public static final String EVENT_RATE = "eventRate";
    public static final String LIFETIME = "lifetime";
    public static final String DISTRIBUTION_FIT = "distributionFit";
    public static final String RELIABILITY_GROWTH = "reliabilityGrowth";
    public static final String DIRICHLET_MULTINOMIAL = "dirichletMultinomial";
    public static final String MULTINOMIAL = "multinomial";
    /** Generalised linear model. */
    public static final String GLM = "glm";
    /** GLM aliases (``glm`` with the family fixed). */
    public static final String LINEAR_REGRESSION = "linearRegression";
    public static final String LOGISTIC_REGRESSION = "logisticRegression";
    public static final String POISSON_REGRESSION = "poissonRegression";
    /** GLM aliases: multinomial and ordinal regression. */
    public static final String MULTINOMIAL_REGRESSION = "multinomialRegression";
    public static final String ORDINAL_REGRESSION = "ordinalRegression";
    /** Time series. */
    public static final String TIME_SERIES = "timeSeries";
    /** Multivariate normal. */
    public static final String MULTIVARIATE_NORMAL = "multivariateNormal";
    /** Factor model. */
    public static final String FACTOR_MODEL = "factorModel";
    /** Multi-response regression. */
    public static final String MULTI_RESPONSE = "multiResponse";

    private Constructs() {
    }

    /**
     * Builds one construct instance into a BN JSON document.
     *
     * @param request tree+tables (groupLabel) for the default parameterised-tree
     * construct, or {construct, spec} for a named construct
     * @return BN JSON
     * @throws IllegalArgumentException if the construct name is unknown
     */
    public static JSONObject build(JSONObject request) {
        String construct = request.optString("construct", "");
        // With no construct name the request goes to the default parameterised-tree builder;
        // "tree" is then required and the group label defaults to "Construct".
        if (construct.isEmpty()) {
            return PlateConstructBuilder.build(request.getJSONObject("tree"),
                    request.optJSONObject("tables"), request.optString("groupLabel", "Construct"));
        }
        // Every named construct requires a spec; getJSONObject throws when it is absent.
        JSONObject spec = request.getJSONObject("spec");
        // Names are matched case-insensitively, and the dedicated constructs are checked before
        // the GLM aliases.
        if (BETA_BINOMIAL.equalsIgnoreCase(construct)) {
            return PlateConstructBuilder.buildBetaBinomial(spec);
        }
        if (NORMAL.equalsIgnoreCase(construct)) {
            return PlateConstructBuilder.buildNormal(spec);
        }
        if (EVENT_RATE.equalsIgnoreCase(construct)) {
            return PlateConstructBuilder.buildEventRate(spec);
        }
        if (LIFETIME.equalsIgnoreCase(construct)) {
            return PlateConstructBuilder.buildLifetime(spec);
        }
        if (DISTRIBUTION_FIT.equalsIgnoreCase(construct)) {
            return DistributionFitBuilder.build(spec);
        }
        if (TIME_SERIES.equalsIgnoreCase(construct)) {
            return TimeSeriesBuilder.build(spec);
        }
        if (RELIABILITY_GROWTH.equalsIgnoreCase(construct)) {
            return ReliabilityGrowthBuilder.build(spec);
        }
        if (MULTIVARIATE_NORMAL.equalsIgnoreCase(construct)) {
            return MultivariateNormalBuilder.build(spec);
        }
        if (FACTOR_MODEL.equalsIgnoreCase(construct)) {
            return FactorModelBuilder.build(spec);
        }
        if (MULTI_RESPONSE.equalsIgnoreCase(construct)) {
            return MultiResponseBuilder.build(spec);
        }
        // "multinomial" and "dirichletMultinomial" build the same network; "multinomialRegression"
        // is a GLM alias handled below.
        if (DIRICHLET_MULTINOMIAL.equalsIgnoreCase(construct) || MULTINOMIAL.equalsIgnoreCase(construct)) {
            return PlateConstructBuilder.buildDirichletMultinomial(spec);
        }
        String family = glmFamilyOf(construct);
        if (family != null) {
            // The family the alias implies is written into the caller's spec, which is changed in
            // place; a family already in the spec is kept, so "logisticRegression" with family
            // "poisson" builds a Poisson GLM.
            if (!spec.has("family")) {
                spec.put("family", family); // the alias names the family; the spec may too
            }
            return PlateConstructBuilder.buildGLM(spec);
        }
        throw new IllegalArgumentException("Unknown construct: " + construct);
    }

    /**
     * Read-only description of a construct spec. For the regression families
     * it reports the link, category order and the standardisation build
     * applies; for every construct its parameter sets, alternatives and
     * diagnostics.
     *
     * @param request ``{construct, spec}``
     *
     * @return ``{link?, categories?, standardisation?, parameterSets,
     * dataSignature?, alternatives, diagnostics, priors?}``, empty without a spec
     */

    public static JSONObject describe(JSONObject request) {
        String construct = request.optString("construct", "");
        JSONObject spec = request.optJSONObject("spec");
        JSONObject out = new JSONObject();
        // Without a spec nothing is described, not even empty parameter sets.
        if (spec == null) {
            return out;
        }
        String family = glmFamilyOf(construct);
        if (family != null) {
            if (!spec.has("family")) {
                spec.put("family", family);
            }
            // The family is lower-cased before choosing the default link, but an explicit link is
            // reported as given.
            out.put("link", spec.optString("link", PlateConstructBuilder.defaultLink(
                    spec.getString("family").toLowerCase())));
            out.put("categories", PlateConstructBuilder.glmCategories(spec));
            double[][] ms = PlateConstructBuilder.glmStandardisation(spec);
            out.put("standardisation", new JSONObject()
                    .put("mean", array(ms[0]))
                    .put("sd", array(ms[1])));
        }
        out.put("parameterSets", parameterSets(construct, spec));
        String sig = ConstructAlternatives.dataSignature(construct, spec);
        if (sig != null) {
            out.put("dataSignature", sig);
        }
        out.put("alternatives", ConstructAlternatives.alternatives(construct, spec));
        out.put("diagnostics", ConstructDiagnostics.check(construct, spec,
                family == null ? null : spec.getString("family").toLowerCase()));
        org.json.JSONObject priors = FitPriors.describe(construct, spec);
        if (priors != null) {
            out.put("priors", priors);
        }
        return out;
    }

    /**
     * The fitted-code fragment the construct's network produces. Regression
     * families, single-entity distributions and hierarchical constructs are
     * exportable.
     *
     * @param request ``{construct, spec, options}``
     *
     * @return the construct's fitted-code fragment
     * @throws IllegalArgumentException if there is no spec or the construct has
     * no fitted form
     */

    public static JSONObject fittedForm(JSONObject request) {
        String construct = request.optString("construct", "");
        JSONObject spec = request.optJSONObject("spec");
        if (spec == null) {
            throw new IllegalArgumentException("Nothing to export: the request has no network spec.");
        }
        JSONObject options = request.optJSONObject("options");
        String family = glmFamilyOf(construct);
        // Regression aliases are checked first, then single distributions, then hierarchical
        // constructs; the three name lists do not overlap.
        if (family != null) {
            if (!spec.has("family")) {
                spec.put("family", family);
            }
            return RegressionFittedForm.fragment(spec, options);
        }
        // Single-entity distributions: same spine, different fragment.
        if (isSingleDistribution(construct)) {
            return SingleDistributionFittedForm.fragment(
                    singleDistributionName(construct), spec, options);
        }
        String h = hierarchicalName(construct);
        if (h != null) {
            return HierarchicalFittedForm.fragment(h, spec, options);
        }
        throw new IllegalArgumentException("This kind of learning network has no fitted form yet "
                + "(EXPORT_FITTED_MODEL.md \u00a78.3).");
    }

    /**
     * Whether ``construct`` has a fitted-code fragment, without a spec in hand.
     *
     * @param construct the construct name
     *
     * @return true if {@link #fittedForm} can export it
     */

    public static boolean hasFittedForm(String construct) {
        // This must list the same three cases fittedForm accepts, or callers will offer exports
        // that throw.
        return glmFamilyOf(construct) != null || isSingleDistribution(construct)
                || hierarchicalName(construct) != null;
    }

    static String hierarchicalName(String construct) {
        // "timeSeries" counts as hierarchical here for fitted forms, though parameterSets splits
        // it into AR and state-space.
        for (String c : new String[]{
                NORMAL, MULTIVARIATE_NORMAL, MULTI_RESPONSE, FACTOR_MODEL, TIME_SERIES
        }) {
            if (c.equalsIgnoreCase(construct)) {
                return c;
            }
        }
        return null;
    }

    static boolean isSingleDistribution(String construct) {
        return singleDistributionName(construct) != null;
    }

    static String singleDistributionName(String construct) {
        for (String c : new String[]{
                DISTRIBUTION_FIT, EVENT_RATE, BETA_BINOMIAL, LIFETIME,
                RELIABILITY_GROWTH, DIRICHLET_MULTINOMIAL, MULTINOMIAL
        }) {
            if (c.equalsIgnoreCase(construct)) {
                return c;
            }
        }
        return null;
    }

    /**
     * The parameter sets of a learning network with their matching evidence.
     * Generic over construct: an unknown construct simply has no parameter
     * sets.
     *
     * @param construct the construct name
     *
     * @param spec the network spec
     *
     * @return the construct's parameter sets, empty without a spec
     */

    public static JSONArray parameterSets(String construct, JSONObject spec) {
        if (spec == null) {
            return new JSONArray();
        }
        if (BETA_BINOMIAL.equalsIgnoreCase(construct)) {
            return ParameterSets.betaBinomial(spec);
        }
        if (EVENT_RATE.equalsIgnoreCase(construct)) {
            return ParameterSets.eventRate(spec);
        }
        if (NORMAL.equalsIgnoreCase(construct)) {
            return ParameterSets.normal(spec);
        }
        if (LIFETIME.equalsIgnoreCase(construct)) {
            return ParameterSets.lifetime(spec);
        }
        if (DISTRIBUTION_FIT.equalsIgnoreCase(construct)) {
            return ParameterSets.distributionFit(spec);
        }
        if (RELIABILITY_GROWTH.equalsIgnoreCase(construct)) {
            return ParameterSets.reliabilityGrowth(spec);
        }
        if (MULTIVARIATE_NORMAL.equalsIgnoreCase(construct)) {
            return MultivariateNormalBuilder.parameterSets(spec);
        }
        if (FACTOR_MODEL.equalsIgnoreCase(construct)) {
            return FactorModelBuilder.parameterSets(spec);
        }
        if (MULTI_RESPONSE.equalsIgnoreCase(construct)) {
            return MultiResponseBuilder.parameterSets(spec);
        }
        if (DIRICHLET_MULTINOMIAL.equalsIgnoreCase(construct) || MULTINOMIAL.equalsIgnoreCase(construct)) {
            return ParameterSets.dirichlet(spec);
        }
        // A regression alias is read before the time-series branches, so the spec's family can
        // override the alias.
        if (regressionFamily(construct, spec) != null) {
            return ParameterSets.regression(spec, regressionFamily(construct, spec));
        }
        // A time series with no model is treated as autoregressive; any other model falls through
        // to the state-space sets.
        if (TIME_SERIES.equalsIgnoreCase(construct) && "ar".equalsIgnoreCase(
                spec.optString("model", "ar"))) {
            return ParameterSets.timeSeriesAr(spec);
        }
        if (TIME_SERIES.equalsIgnoreCase(construct)) {
            return ParameterSets.timeSeriesStateSpace(spec);
        }
        // "dbn" is not one of the named constants and is recognised only here, so build rejects
        // it.
        if ("dbn".equalsIgnoreCase(construct)) {
            return ParameterSets.dbn(spec);
        }
        return new JSONArray();
    }

    private static org.json.JSONArray array(double[] v) {
        org.json.JSONArray a = new org.json.JSONArray();
        for (double d : v) {
            a.put(d);
        }
        return a;
    }

    /**
     * Delegating helpers that reuse the builder's naming and family
     * derivation - one definition of each convention.
     */
    public static String regressionFamily(String construct, JSONObject spec) {
        String alias = glmFamilyOf(construct);
        if (alias == null) {
            return null;
        }
        // An explicit family in the spec wins and is lower-cased; the alias's family is used only
        // when the spec has none.
        return spec == null ? alias : spec.optString("family", alias).toLowerCase();
    }

    public static String regressionLink(JSONObject spec, String family) {
        // Unlike describe, this lower-cases an explicit link too.
        return spec.optString("link", PlateConstructBuilder.defaultLink(family)).toLowerCase();
    }

    public static double[][] regressionStandardisation(JSONObject spec) {
        return PlateConstructBuilder.glmStandardisation(spec);
    }

    public static String token(String name) {
        return PlateConstructBuilder.tokenName(name);
    }

    /**
     * The constant term of the data likelihood that no node value carries:
     * the regression offset for autoregressions and GLM families, and the
     * log-scale response term for log-scale time series; 0 otherwise.
     */
    public static double evidenceOffset(String construct, JSONObject spec) {
        // An autoregressive time series takes the Gaussian GLM offset of its derived regression
        // spec.
        if (TIME_SERIES.equalsIgnoreCase(construct) && spec != null
                && "ar".equalsIgnoreCase(spec.optString("model", "ar"))) {
            return PlateConstructBuilder.glmEvidenceOffset(
                    TimeSeriesBuilder.regressionSpec(spec), "gaussian");
        }
        // A log-scale response contributes a constant to the likelihood term
        // that does not depend on the learned coefficients.
        if (TIME_SERIES.equalsIgnoreCase(construct) && spec != null
                && TimeSeriesBuilder.logScale(spec)) {
            double[] y = TimeSeriesBuilder.values(spec);
            double off = 0.0;
            // Values from the first explained step times the row width onward are summed; e.g.
            // with first step 2 and width 3, y[6] onward counts.
            for (int t = TimeSeriesBuilder.firstExplained(spec)
                    * TimeSeriesBuilder.width(spec); t < y.length; t++) {
                // Non-finite and non-positive values are skipped, so an offset of y = {1, e} is
                // -1.
                if (Double.isFinite(y[t]) && y[t] > 0.0) {
                    off -= Math.log(y[t]);
                }
            }
            return off;
        }
        String family = regressionFamily(construct, spec);
        return family == null || spec == null ? 0.0
                : PlateConstructBuilder.glmEvidenceOffset(spec, family);
    }

    // GLM wire names map to ``construct: glm`` plus a family; ``glm`` itself
    // and ``linearRegression`` default to gaussian.
    private static String glmFamilyOf(String construct) {
        // "glm" and "linearRegression" both give gaussian; a spec family can still override it
        // where the callers check.
        if (GLM.equalsIgnoreCase(construct)
                || LINEAR_REGRESSION.equalsIgnoreCase(construct)) {
            return "gaussian";
        }
        if (LOGISTIC_REGRESSION.equalsIgnoreCase(construct)) {
            return "bernoulli";
        }
        if (POISSON_REGRESSION.equalsIgnoreCase(construct)) {
            return "poisson";
        }
        if (MULTINOMIAL_REGRESSION.equalsIgnoreCase(construct)) {
            return "categorical";
        }
        if (ORDINAL_REGRESSION.equalsIgnoreCase(construct)) {
            return "ordinal";
        }
        return null;
    }
}

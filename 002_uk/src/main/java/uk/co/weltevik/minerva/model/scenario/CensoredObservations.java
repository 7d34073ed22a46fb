package uk.co.weltevik.minerva.model.scenario;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lowers a question carrying a censoring region ({@code min}/{@code max}) on a node
 * to a Boolean indicator node that conditions on two added node constants
 * ({@code cLo}, {@code cHi}).
 * <p>
 * The indicator's table expression is
 *
 * <pre>  P(indicator = "True" | x, cLo, cHi) = 1[ cLo <= x <= cHi ]</pre>
 *
 * wrapped in {@code Comparative()}. The indicator is hard-observed {@code "True"}
 * and {@code cLo}/{@code cHi} are set from the region, with open ends taken as
 * {@link #LO} / {@link #HI}.
 * <p>
 * Keeping the formula, indicator id, constant names and observation shape in one
 * place lets every caller build the lowering the same way.
 */
public final class CensoredObservations {

    private CensoredObservations() {
    }

    /** Open-ended bound sentinels for a one-sided interval. */
    public static final double LO = -1e15;
    public static final double HI = 1e15;

    /** Suffix appended to the scored node to derive its indicator node id. */
    public static final String SUFFIX = "__cens";

    /** The two added node constants the indicator conditions on. */
    public static final String C_LO = "cLo";
    public static final String C_HI = "cHi";

    /**
     * Returns the {@code entries[].censoring} region carried by a question, or null
     * when the question is for a node constant or carries no region.
     *
     * @param observation one query observation
     */
    public static JSONObject region(JSONObject observation) {
        // A non-null constantName means the question sets a node constant rather than observing
        // the node, so it can never carry a censoring region to lower.
        if (observation == null || !observation.isNull("constantName")) {
            return null;
        }
        JSONArray entries = observation.optJSONArray("entries");
        if (entries == null) {
            return null;
        }
        // Only the first entry whose censoring has min or max counts; later regions on the same
        // question are ignored. A censoring object with neither bound is treated as no region.
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.optJSONObject(i);
            JSONObject c = e == null ? null : e.optJSONObject("censoring");
            if (c != null && (c.has("min") || c.has("max"))) {
                return c;
            }
        }
        return null;
    }

    /** True when at least one question carries a censoring region. */
    public static boolean anyCensored(JSONArray observations) {
        if (observations == null) return false;
        for (int i = 0; i < observations.length(); i++) {
            if (region(observations.optJSONObject(i)) != null) return true;
        }
        return false;
    }

    /** The indicator table expression: "True" inside {@code [cLo,cHi]}, else "False". */
    public static String indicatorExpression(String yId) {
        // The two nested ifs give "True" only when cLo <= yId <= cHi, with both ends inclusive; a
        // value equal to either bound is in range.
        return "Comparative(if(" + yId + " >= " + C_LO + ", "
                + "if(" + yId + " <= " + C_HI + ", \"True\", \"False\"), \"False\"))";
    }

    /** Indicator node id for scored node {@code yId} at collision-index {@code attempt}. */
    public static String indicatorId(String yId, int attempt) {
        // Attempt 0 gives "y__cens" and attempt 2 gives "y__cens_2", so a caller can step the
        // index until the id is free.
        return attempt == 0 ? yId + SUFFIX : yId + SUFFIX + "_" + attempt;
    }

    /**
     * Recognises the exact table expression {@link #indicatorExpression} emits,
     * whitespace-insensitively, so the indicator is recognised by its structure
     * rather than by its name.
     */
    public static boolean isIndicatorFor(String expression, String yId) {
        // Only spaces are stripped, not tabs or newlines, and the match depends on
        // indicatorExpression staying unchanged; changing its text stops older indicators from
        // being recognised.
        return expression != null
                && expression.replace(" ", "").equals(indicatorExpression(yId).replace(" ", ""));
    }

    /**
     * Builds the serialised indicator node for the scored node {@code yId}, with the
     * indicator table expression and the two added constants. The display name is
     * {@code yName} (or {@code yId} when empty) followed by " in range?".
     */
    public static JSONObject indicatorNode(String id, String yId, String yName) {
        JSONObject table = new JSONObject()
                .put("type", "Expression")
                .put("mode", "expression")
                .put("expressions", new JSONArray().put(indicatorExpression(yId)));

        // The constants default to LO and HI, so before any bound is observed the indicator is
        // "True" for any value inside plus or minus 1e15.
        JSONObject cfg = new JSONObject()
                .put("type", "Boolean")
                .put("states", new JSONArray().put("False").put("True"))
                .put("variables", new JSONArray()
                        .put(new JSONObject().put("name", C_LO).put("value", LO))
                        .put(new JSONObject().put("name", C_HI).put("value", HI)))
                .put("table", table);

        return new JSONObject()
                .put("id", id)
                .put("name", (yName == null || yName.isEmpty() ? yId : yName) + " in range?")
                .put("configuration", cfg);
    }

    /**
     * Builds the three query observations that replace a censored entry:
     * the indicator hard-observation {@code True}, and the two constant bound
     * observations. {@code indicatorId} is the indicator node's id.
     */
    public static JSONArray lowered(JSONObject region, String indicatorId, String networkId) {
        // A missing bound becomes the sentinel, so {"min": 5} lowers to cLo = 5 and cHi = 1e15,
        // which is a one-sided interval.
        double lo = region.has("min") ? region.getDouble("min") : LO;
        double hi = region.has("max") ? region.getDouble("max") : HI;

        // All three observations target the indicator node; the two bound observations are told
        // apart from the hard observation only by constantName.
        return new JSONArray()
                .put(observation(indicatorId, networkId, null, "True"))
                .put(observation(indicatorId, networkId, C_LO, Double.valueOf(lo)))
                .put(observation(indicatorId, networkId, C_HI, Double.valueOf(hi)));
    }

    private static JSONObject observation(String node, String network, String constantName, Object value) {
        JSONObject o = new JSONObject()
                .put("node", node)
                .put("network", network);
        if (constantName != null) {
            o.put("constantName", constantName);
        }
        // Each observation has exactly one entry with weight 1, which makes it a hard value rather
        // than a soft distribution.
        return o.put("entries",
                new JSONArray().put(new JSONObject()
                        .put("value", value)
                        .put("weight", 1)));
    }
}

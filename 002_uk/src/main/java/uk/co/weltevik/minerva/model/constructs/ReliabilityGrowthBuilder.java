package uk.co.weltevik.minerva.model.constructs;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reliability growth (Duane / power-law): failures observed up to a fixed test time T in one or
 * more systems. Each system's failure count is Poisson with mean mu; each failure time, scaled to
 * the unit interval, is Beta(beta, 1). beta is the growth rate, shared by all systems; mu is per
 * system. The outputs are the failure intensity mu beta / T, the MTBF T / (mu beta) and, when
 * asked, the expected failures if test time were extended by dt, mu ((1 + dt/T)^beta - 1).
 */
public final class ReliabilityGrowthBuilder
{
    private ReliabilityGrowthBuilder() {
    }

    /** a decimal written with six significant figures and no trailing zeros. */
    private static String num(double v)
    {
        // The six figures are taken from the exact binary value, so a prior such as Gamma(1, 3) is
        // written without a long tail of digits.
        return new BigDecimal(v).round(new MathContext(6))
                .stripTrailingZeros().toPlainString();
    }

    private static JSONObject node(String key, String role, String nodeType, String expr)
    {
        return new JSONObject().put("kind", "node").put("role", role).put("key", key)
                .put("name", key).put("nodeType", nodeType).put("simulated", true)
                .put("expression", expr);
    }


    public static JSONObject build(JSONObject spec)
    {
        JSONArray top = new JSONArray();
        boolean noGrowth = spec.optBoolean("noGrowth", false);
        // the growth rate, shared by every system
        if (!noGrowth)
            top.put(node("beta", "parameter", "ContinuousInterval",
                    spec.optString("betaPrior", "Uniform(0.05, 3.0)")).put("output", true));
        // beta is either the growth rate or, when no growth is being assumed, the constant 1
        String b = noGrowth ? "1" : "beta";

        // one block of nodes per system group: beta is shared, mu and the outputs are per group.
        JSONArray systems = spec.optJSONArray("systems");
        LinkedHashMap<String, JSONObject> bySystem = new LinkedHashMap<String, JSONObject>();
        if (systems != null)
            for (int i = 0; i < systems.length(); i++)
            {
                // an unnamed or repeated group is given its position so that no system is overwritten
                String k = systems.getJSONObject(i).optString("group", String.valueOf(i + 1));
                while (bySystem.containsKey(k)) k = k + "_" + (i + 1);
                bySystem.put(k, systems.getJSONObject(i));
            }
        JSONObject predict = spec.optJSONObject("predict");
        // one group takes the bare names; several take the group name as a suffix
        boolean one = bySystem.size() == 1;
        // the extension question is built when a positive extra time or a predict input is given
        boolean more = predict != null
                && (predict.optDouble("more", 0) > 0 || PlateConstructBuilder.hasPredictInput(predict));
        if (more)
            top.put(PlateConstructBuilder.predictInput("more_time", "ContinuousInterval", predict,
                    predict.optDouble("more", 0)));
        for (Map.Entry<String, JSONObject> e : bySystem.entrySet())
        {
            // Group names go into node names, so whitespace is replaced to keep them usable as
            // identifiers.
            String g = e.getKey().replaceAll("\\s+", "_"); // whitespace in the group name becomes underscores
            // With several groups each node gets the group as a suffix, for example mu_A and mu_B.
            String sfx = one ? "" : "_" + g;
            JSONObject s = e.getValue();
            // A missing test time is taken as 0, which would make every scaled failure time divide
            // by zero.
            double T = s.optDouble("testTime", 0.0);
            JSONArray f = s.optJSONArray("failures");
            List<Double> times = new ArrayList<Double>();
            if (f != null)
                for (int i = 0; i < f.length(); i++) times.add(f.optDouble(i));
            int n = times.size();
            // the expected failure count by T; by default Gamma(1, max(1, n))
            String mu = "mu" + sfx;
            top.put(node(mu, "parameter", "ContinuousInterval",
                    spec.optString("expectedPrior", "Gamma(1, " + num(Math.max(1, n)) + ")")));
            // the observed count of this group's failures, and each failure's time
            top.put(node("n" + sfx, "likelihood", "IntegerInterval", "Poisson(" + mu + ")")
                    .put("parents", new JSONArray().put(mu))
                    .put("observe", new JSONObject().put("value", n)));
            for (int i = 0; i < n; i++)
            {
                // the failure time on the unit clock t / T is Beta(beta, 1)
                JSONObject x = node("x" + sfx + "_" + (i + 1), "likelihood", "ContinuousInterval",
                        "Beta(" + b + ", 1, 0, 1)")
                        .put("observe", new JSONObject().put("value", sig(times.get(i) / T)));
                // Under no growth the Beta shape is the literal 1, so the failure times have no
                // parent.
                if (!noGrowth)
                    x.put("parents", new JSONArray().put("beta"));
                top.put(x);
            }

            // the per-group outputs as deterministic nodes: intensity is lambda(T), the failure
            // rate at the end of test; mtbf is 1 / intensity.
            JSONArray mb = new JSONArray().put(mu);
            if (!noGrowth) mb.put("beta");
            top.put(node("intensity" + sfx, "transform", "ContinuousInterval",
                    "Arithmetic(" + mu + " * " + b + " / T)")
                    .put("parents", mb).put("output", true)
                    .put("constants", new JSONArray().put(new JSONObject().put("name", "T").put("value", T))));
            top.put(node("mtbf" + sfx, "transform", "ContinuousInterval",
                    "Arithmetic(T / (" + mu + " * " + b + "))")
                    .put("parents", new JSONArray(mb.toString())).put("output", true)
                    .put("constants", new JSONArray().put(new JSONObject().put("name", "T").put("value", T))));

            // the extension question, only when asked: Poisson( mu ((1 + dt/T)^beta - 1) ), per
            // group, driven by the shared more_time input.
            if (more)
                top.put(node("more_failures" + sfx, "likelihood", "IntegerInterval",
                        noGrowth ? "Poisson(" + mu + " * more_time / T)"
                                 : "Poisson(" + mu + " * (pow(1 + more_time / T, beta) - 1))")
                        .put("parents", new JSONArray(mb.toString()).put("more_time"))
                        .put("output", true)
                        .put("constants", new JSONArray().put(new JSONObject().put("name", "T").put("value", T))));
        }
        return PlateConstructBuilder.build(
                new JSONObject().put("nodes", top).put("plates", new JSONArray()), new JSONObject(),
                "Reliability growth: beta");
    }

    /** a value rounded to eight significant figures. */
    private static double sig(double v)
    {
        return new BigDecimal(v).round(new MathContext(8)).doubleValue();
    }

}

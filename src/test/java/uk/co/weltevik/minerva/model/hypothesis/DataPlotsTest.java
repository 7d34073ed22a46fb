/*
 * Spot checks of the hypothesis helpers against answers known in advance. They cover beta
 * quantiles against closed forms and the fit verdict from check p-values. They also cover Wald
 * tests on a clear linear slope, a change-point forecast fan built from fixed posterior draws, and
 * expected ranks among groups with identical data.
 */
package uk.co.weltevik.minerva.model.hypothesis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DataPlotsTest {

    @Test
    void betaQuantilesMatchTheirClosedForms() {
        // Beta(1, 3): F(x) = 1 - (1 - x)^3
        assertEquals(1 - Math.pow(0.975, 1 / 3.0), DataPlots.betaQuantile(0.025, 1, 3), 1e-12);
        // Beta(4, 4) is symmetric about one half, so its median is exactly 0.5.
        assertEquals(0.5, DataPlots.betaQuantile(0.5, 4, 4), 1e-12);
    }

    @Test
    void aCheckFarOutsideItsBandMakesThePoorVerdict() {
        // A check p of 0.001 gives "poor"; the same shape with p of 0.5 gives "good".
        JSONObject out = new JSONObject("{checks: [{statistic: s, p: 0.001}], values: [1, 2, 3], outliers: 0}");
        assertEquals("poor", DataPlots.verdict(out).getString("level"));
        assertEquals("good", DataPlots.verdict(new JSONObject("{checks: [{statistic: s, p: 0.5}], values: [1], outliers: 0}")).getString("level"));
    }

    @Test
    void aClearSlopeHasASmallWaldP() {
        // The y values lie close to 2x, and with one covariate the overall test has one degree of
        // freedom.
        JSONObject w = DataPlots.waldTests("linearRegression", new JSONObject("{covariates: [x], rows: [{x: [1], y: 2.1},"
                + " {x: [2], y: 3.9}, {x: [3], y: 6.2}, {x: [4], y: 7.8}, {x: [5], y: 10.1}]}"));
        assertEquals(1, w.getJSONObject("overall").getInt("df"));
        assertEquals(true, w.getJSONObject("overall").getDouble("p") < 1e-6);
    }

    @Test
    void aChangePointFanReportsTheFittedMeans() {
        JSONObject spec = new JSONObject("{model: changepoint, changes: 1, horizon: 1, series: [{y: 1}, {y: 1.1},"
                + " {y: 0.9}, {y: 5}, {y: 5.1}, {y: 4.9}]}");
        // Every draw puts the mean at 1 before the change and 5 after it, with sd 0.1, so the
        // fan's means are exact rather than averaged noise.
        java.util.Map<String, double[]> draws = java.util.Map.of("mu1", new double[] { 1, 1 },
                "mu2", new double[] { 5, 5 }, "sigma", new double[] { 0.1, 0.1 });
        // The draws are looked up by parameter name through draws::get.
        JSONObject fan = TimeSeriesAnalysis.fan(new JSONObject().put("spec", spec), draws::get);
        // The first smoothed point lies in the first segment (mean 1), and the one-step forecast
        // continues the last segment (mean 5).
        assertEquals(1.0, fan.getJSONArray("smoothedMean").getDouble(0), 1e-6);
        assertEquals(5.0, fan.getJSONArray("forecastMean").getDouble(0), 1e-6);
    }

    @Test
    void thirteenEqualGroupsEachHaveTheMiddleExpectedRank() {
        org.json.JSONArray rows = new org.json.JSONArray(), labels = new org.json.JSONArray();
        // Thirteen groups all with 5 of 10 are exchangeable, so each one's expected rank is the
        // middle rank, (13 + 1) / 2 = 7.
        for (int i = 0; i < 13; i++) {
            rows.put(new JSONObject().put("group", "g" + i).put("n", 10).put("x", 5));
            labels.put("g" + i);
        }
        JSONObject set = new JSONObject().put("id", "groups").put("labels", labels).put("nodes", labels)
                .put("scale", "probability").put("comparable", true), out = new JSONObject();
        ExactPosteriors.analyse(out, ExactPosteriors.of("betaBinomial", new JSONObject().put("rows", rows), set), set,
                new JSONObject(), 0.95);
        // Entry 12 is the last of the thirteen in "largest"; a tolerance of 1e-3 allows for
        // numerical integration.
        assertEquals(7.0, out.getJSONArray("largest").getJSONObject(12).getDouble("expectedRank"), 1e-3);
    }
}

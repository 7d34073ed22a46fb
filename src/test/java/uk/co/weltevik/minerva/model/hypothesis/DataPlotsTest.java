package uk.co.weltevik.minerva.model.hypothesis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DataPlotsTest {

    @Test
    void betaQuantilesMatchTheirClosedForms() {
        // Beta(1, 3): F(x) = 1 - (1 - x)^3
        assertEquals(1 - Math.pow(0.975, 1 / 3.0), DataPlots.betaQuantile(0.025, 1, 3), 1e-12);
        assertEquals(0.5, DataPlots.betaQuantile(0.5, 4, 4), 1e-12);
    }

    @Test
    void aCheckFarOutsideItsBandMakesThePoorVerdict() {
        JSONObject out = new JSONObject("{checks: [{statistic: s, p: 0.001}], values: [1, 2, 3], outliers: 0}");
        assertEquals("poor", DataPlots.verdict(out).getString("level"));
        assertEquals("good", DataPlots.verdict(new JSONObject("{checks: [{statistic: s, p: 0.5}], values: [1], outliers: 0}")).getString("level"));
    }

    @Test
    void aClearSlopeHasASmallWaldP() {
        JSONObject w = DataPlots.waldTests("linearRegression", new JSONObject("{covariates: [x], rows: [{x: [1], y: 2.1},"
                + " {x: [2], y: 3.9}, {x: [3], y: 6.2}, {x: [4], y: 7.8}, {x: [5], y: 10.1}]}"));
        assertEquals(1, w.getJSONObject("overall").getInt("df"));
        assertEquals(true, w.getJSONObject("overall").getDouble("p") < 1e-6);
    }
}

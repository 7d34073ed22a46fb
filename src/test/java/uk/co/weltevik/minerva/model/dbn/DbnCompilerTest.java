/*
 * Checks the dynamic network compiler on a small local level model: the step class it reports, the
 * state space matrices it writes, and a class A log evidence that matches a scalar Kalman filter
 * run by hand over the same four values.
 */
package uk.co.weltevik.minerva.model.dbn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DbnCompilerTest {

    /**
     * A random-walk level with step variance 0.5 and a Normal(0, 100) start, observed through y
     * with variance 1 at four time points.
     */
    private static final String LEVEL = "{nodes: [{id: level, expression: 'Normal(Previous(level), 0.5)', initial: 'Normal(0, 100)'},"
            + " {id: y, expression: 'Normal(level, 1)'}], table: {columns: [y], rows: [[1], [1.5], [0.8], [2]]}}";

    @Test
    void aLocalLevelCompilesToAnExactKalmanFilter() {
        DbnCompiler.Compiled c = DbnCompiler.compile(new JSONObject(LEVEL));
        assertEquals("A", c.stepClass);
        assertEquals("T = [[1, 0], [1, 0]]; c = [0, 0]; Q = [[0.5, 0.5], [0.5, 1.5]]; a0 = [0, 0]; P0 = [[100, 100], [100, 101]];"
                + " Z = [[0, 1]]; H = [[0]]", c.seriesSpec.getString("matrices"));
        // the scalar Kalman filter of the local level model over the same four values
        double a = 0, p = 100, ll = 0;
        double[] y = {1, 1.5, 0.8, 2};
        for (int t = 0; t < y.length; t++) {
            // The start prior already describes the first level, so the step variance is added
            // only from the second point on.
            if (t > 0) p += 0.5;
            double f = p + 1, e = y[t] - a;
            ll -= 0.5 * (Math.log(2 * Math.PI * f) + e * e / f);
            a += p / f * e;
            // Worked step at t = 0: f = 101 and e = 1, so a becomes 100/101 ≈ 0.990 and p becomes
            // 100/101 ≈ 0.990.
            p *= 1 - p / f;
        }
        assertEquals(ll, DbnResults.classA(c, null).getDouble("logEvidence"), 1e-9);
    }

    @Test
    void aLearnedStaticMakesItClassAPrimeAndANonLinearNodeClassE() {
        JSONObject s = new JSONObject(LEVEL);
        // The same description is edited in place: the level noise first depends on the static sw,
        // then y's mean squares the level.
        s.getJSONArray("nodes").getJSONObject(0).put("expression", "Normal(Previous(level), sw * sw)");
        s.getJSONArray("nodes").put(new JSONObject("{id: sw, role: static, expression: 'Uniform(0.1, 3)'}"));
        assertEquals("A'", DbnCompiler.compile(s).stepClass);
        s.getJSONArray("nodes").getJSONObject(1).put("expression", "Normal(level * level, 1)");
        assertEquals("E", DbnCompiler.compile(s).stepClass);
    }
}

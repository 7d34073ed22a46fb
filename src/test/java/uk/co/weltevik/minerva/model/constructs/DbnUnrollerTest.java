/*
 * Unrolls a JSON description of a dynamic model into a plain network, with one copy of each
 * time-varying node per table row. It then checks the node expressions, the links, and the
 * observations taken from the table.
 */
package uk.co.weltevik.minerva.model.constructs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DbnUnrollerTest {

    @Test
    void twoStepsAreWrittenOutWithTheFirstStepFormAndTheTableAsEvidence() {
        // org.json reads the unquoted keys and values. The table has two rows, so there are two
        // steps; s is static and appears once, unsuffixed.
        JSONObject u = DbnUnroller.unroll(new JSONObject("{nodes: [{id: level, expression: 'Normal(Previous(level), 0.5)',"
                + " initial: 'Normal(0, 100)'}, {id: y, expression: 'Normal(level, 1)'}, {id: s, role: static, expression: 'Uniform(0, 1)'}],"
                + " table: {columns: [y], rows: [[1.5], ['']]}}"));
        JSONArray ns = u.getJSONObject("subgraph").getJSONArray("nodes");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ns.length(); i++)
            b.append(ns.getJSONObject(i).getString("id")).append('=').append(ns.getJSONObject(i)
                    .getJSONObject("configuration").getJSONObject("table").getJSONArray("expressions").getString(0)).append("; ");
        // Step 0 of level takes its initial form, and from step 1 Previous(level) becomes level_0;
        // y at each step reads the level of that same step.
        assertEquals("level_0=Normal(0, 100); level_1=Normal(level_0, 0.5); y_0=Normal(level_0, 1); y_1=Normal(level_1, 1); s=Uniform(0, 1); ", b.toString());
        assertEquals("[{\"parent\":\"level_0\",\"child\":\"level_1\"},{\"parent\":\"level_0\",\"child\":\"y_0\"},{\"parent\":\"level_1\",\"child\":\"y_1\"}]",
                u.getJSONObject("subgraph").getJSONArray("links").toString());
        // Only y_0 is observed, because the blank cell in the second row gives no observation for
        // y_1.
        assertEquals("[{\"node\":\"y_0\",\"entries\":[{\"value\":1.5}]}]", u.getJSONArray("observations").toString());
    }

    @Test
    void aPartitionedNodeTakesItsFirstStepFormBeforeItHasAStepToRead() {
        JSONArray ns = DbnUnroller.unroll(new JSONObject("{nodes: [{id: s, role: static, states: [a, b], probabilities: [[0.5], [0.5]]},"
                + " {id: x, partitions: [s], expressions: ['Normal(Previous(x), 1)', 'Normal(Previous(x), 2)'], initial: 'Normal(0, 10)'}],"
                + " table: {columns: [x], rows: [[1], [2]]}}")).getJSONObject("subgraph").getJSONArray("nodes");
        // Node 1 is x_0, which holds only the initial expression rather than one expression per
        // state of s, because there is no earlier step for Previous(x) to read.
        assertEquals("[\"Normal(0, 10)\"]",
                ns.getJSONObject(1).getJSONObject("configuration").getJSONObject("table").getJSONArray("expressions").toString());
        assertEquals("[\"Normal(x_0, 1)\",\"Normal(x_0, 2)\"]",
                ns.getJSONObject(2).getJSONObject("configuration").getJSONObject("table").getJSONArray("expressions").toString());
    }
}

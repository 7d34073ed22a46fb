/*
 * Runs structure learning through StructureLearner on a two-node workflow: a data-source node
 * reading a CSV, then a discovery node. Each check writes seeded collider data into a temporary
 * directory, executes or revises the workflow, and reads the run's result JSON and its output
 * files. A static setup points Config at a throwaway product before any check runs.
 */
package com.valsafen.learning.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.util.Config;

/** Structure learning runs a workflow on a CSV: a data node, then a discovery node. */
class WorkflowRunTest {

    /**
     * Fresh for each check; it holds the data file and, through setConfigDir, is where the
     * relative paths "data.csv" and "out" resolve.
     */
    @TempDir
    Path dir;

    /** The product directory holds the test product, which runs headless. */
    @BeforeAll
    static void testProduct(@TempDir Path product) throws Exception {
        Files.writeString(product.resolve("product.json"), "{\"id\": \"TEST_PRODUCT_ID\"}");
        // Only the product directory argument is passed, so Config reads the product.json written
        // just above.
        Config.init(new String[]{"--directoryProduct", product.toString()});
    }

    static JSONObject workflow(String dataPath, String algorithm, JSONObject knowledge) {
        // putOpt leaves "knowledge" out entirely when it is null, so the plain runs carry no
        // knowledge section.
        JSONObject learn = new JSONObject().put("dataSource", "data").put("algorithm", algorithm).putOpt("knowledge", knowledge);
        // The learn node names "data" as its dataSource, which ties it to the first node's label,
        // and outputs go to "out" with one thread.
        return new JSONObject().put("outputDirPath", "out").put("threads", 1).put("graph", new JSONObject().put("nodes", new JSONArray()
                .put(new JSONObject().put("label", "data").put("type", "dataSource").put("options", new JSONObject().put("path", dataPath)))
                .put(new JSONObject().put("label", "learn").put("type", "discreteStructureDiscovery").put("options", learn))));
    }

    /** The node labelled "learn" in a run's result. */
    static JSONObject learnNode(JSONObject result) {
        JSONArray nodes = result.getJSONArray("nodes");
        for (int i = 0; i < nodes.length(); i++) {
            // Matching is by label, not by position, so node order in the result does not matter
            // here.
            if ("learn".equals(nodes.getJSONObject(i).getString("label"))) return nodes.getJSONObject(i);
        }
        throw new AssertionError("no learn node in " + result);
    }

    /** The model's links as "parent->child". */
    static Set<String> links(JSONObject node) {
        // Only the first network's links are read.
        JSONArray links = node.getJSONObject("result").getJSONArray("networks").getJSONObject(0).getJSONArray("links");
        Set<String> out = new HashSet<>();
        for (int i = 0; i < links.length(); i++) out.add(links.getJSONObject(i).getString("parent") + "->" + links.getJSONObject(i).getString("child"));
        return out;
    }

    StructureLearner runOnVStructure(String algorithm) throws Exception {
        // 3000 rows with seed 7 are the same rows SearchRulesTest uses, so PC is expected to
        // recover exactly A -> B <- C.
        Files.writeString(dir.resolve("data.csv"), VStructureData.csv(3000, 7));
        // The learner is returned so the caller can read getLastResult or revise on top of the
        // stored result.
        StructureLearner learner = new StructureLearner().setConfigDir(dir);
        learner.executeJson(workflow("data.csv", algorithm, null));
        return learner;
    }

    @Test
    void discoveryFindsThePlantedEdgesAndWritesItsFiles() throws Exception {
        JSONObject result = runOnVStructure("PC").getLastResult();
        assertEquals("success", result.getString("status"), result::toString);
        JSONObject learn = learnNode(result);
        assertEquals(Set.of("A->B", "C->B"), links(learn));
        Path out = dir.resolve("out");
        // Each of the four outputs is named after the node label "learn" and must be non-empty.
        for (String file : new String[]{"learn.cmpx", "learn.csv", "learn-open-questions.json", "learn-edge-stability.json"}) {
            assertTrue(Files.size(out.resolve(file)) > 0, file);
        }
        // Carriage returns are removed, so the check holds whichever line ending the writer uses.
        assertEquals("ID,Variable 1,Dependency,Variable 2\n1,A,->,B\n2,C,->,B\n", Files.readString(out.resolve("learn.csv")).replace("\r", ""));
        // The saved model's first network takes its id from the node label.
        assertEquals("learn", new JSONObject(Files.readString(out.resolve("learn.cmpx"))).getJSONObject("model")
                .getJSONArray("networks").getJSONObject(0).getString("id"));
    }

    /** Validation answers rather than throws; the run reports each problem on its node. */
    @Test
    void anUnknownAlgorithmAndAMissingFileAreReportedNotThrown() throws Exception {
        Files.writeString(dir.resolve("data.csv"), VStructureData.csv(200, 1));
        StructureLearner learner = new StructureLearner().setConfigDir(dir);

        JSONObject magic = workflow("data.csv", "Magic", null);
        // An unknown algorithm fails the learn node and the run, but executeJson still returns
        // normally.
        learner.executeJson(magic);
        assertEquals("failed", learner.getLastResult().getString("status"));
        JSONObject learn = learnNode(learner.getLastResult());
        assertEquals("failed", learn.getString("status"));
        assertTrue(learn.getString("message").contains("unknown algorithm 'Magic'"), learn::toString);

        JSONObject missing = workflow("missing.csv", "PC", null);
        learner.executeJson(missing);
        // Node 0 is the data node, which fails because missing.csv does not exist.
        JSONObject data = learner.getLastResult().getJSONArray("nodes").getJSONObject(0);
        assertEquals("failed", data.getString("status"));
        assertTrue(data.getString("message").contains("not found"), data::toString);
        // The learn node depends on the failed data node, so it is skipped rather than failed.
        assertEquals("skipped", learnNode(learner.getLastResult()).getString("status"));

        // validate takes a config without running it and returns an issues array, where an unknown
        // node type is reported under the "graph" check.
        JSONArray issues = learner.validate(new JSONObject().put("graph", new JSONObject().put("nodes", new JSONArray()
                .put(new JSONObject().put("label", "x").put("type", "noSuchNode"))))).getJSONArray("issues");
        assertEquals("graph", issues.getJSONObject(0).getString("check"));
    }

    /** Revising the stored class by knowledge keeps what agrees with it and refuses what would close a cycle. */
    @Test
    void reviseOrientationsOnTheResult() throws Exception {
        StructureLearner learner = runOnVStructure("PC");
        JSONObject agrees = new JSONObject().put("connectionsDirected", new JSONArray().put(new JSONArray().put("A").put("B")));
        // The knowledge A -> B matches what PC found, so revising keeps both links.
        learner.reviseOrientationsJson(workflow("data.csv", "PC", agrees).toString(), "learn");
        JSONObject learn = learnNode(learner.getLastResult());
        assertEquals("success", learn.getString("status"), learn::toString);
        assertEquals(Set.of("A->B", "C->B"), links(learn));

        JSONObject contradicts = new JSONObject().put("connectionsDirected", new JSONArray().put(new JSONArray().put("B").put("A")));
        // Forcing B -> A while C -> B stays would close a cycle, so the revision fails on the
        // node.
        learner.reviseOrientationsJson(workflow("data.csv", "PC", contradicts).toString(), "learn");
        learn = learnNode(learner.getLastResult());
        assertEquals("failed", learn.getString("status"));
        assertTrue(learn.getString("message").contains("would close a cycle"), learn::toString);
        // The refused revision leaves learn.csv as the first run wrote it.
        assertEquals("ID,Variable 1,Dependency,Variable 2\n1,A,->,B\n2,C,->,B\n", Files.readString(dir.resolve("out/learn.csv")).replace("\r", ""));
    }
}

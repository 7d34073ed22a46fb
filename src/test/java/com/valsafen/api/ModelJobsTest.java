/*
 * Exercises the model API on a small two-node network: loading from a file, calculating, saving
 * and reloading; a second network that takes a value from the first; a batch calculator run on CSV
 * cases; rejection of malformed JSON; and a round trip through the XML form. A one-time setup
 * writes a product file to a temporary directory and initialises Config with it before any test
 * runs. Each test writes its files into its own temporary directory.
 */
package com.valsafen.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valsafen.api.exception.ModelException;
import com.valsafen.api.io.XMLAdapter;
import com.valsafen.api.model.DataSet;
import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.tools.calculator.Calculator;

import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.model.DataPoint;

/** Job 1: a hand-written model loads, calculates, saves and loads again; the Calculator runs it on cases. */
class ModelJobsTest {

    /**
     * JUnit supplies a new empty directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /** The product directory holds the test product, which runs headless. */
    @BeforeAll
    static void testProduct(@TempDir Path product) throws Exception {
        // Config.init is given the directory that holds the product file, passed as a command-line
        // style option.
        Files.writeString(product.resolve("product.json"), "{\"id\": \"TEST_PRODUCT_ID\"}");
        Config.init(new String[]{"--directoryProduct", product.toString()});
    }

    /** Rain -> Wet, with Wet observed True in "Case 1". P(Rain=True | Wet=True) = 0.2*0.8 / (0.2*0.8 + 0.8*0.1) = 2/3. */
    static final String MODEL = "{\"model\":{\"networks\":[{\"id\":\"net\",\"name\":\"Garden\",\"nodes\":["
            + "{\"id\":\"Rain\",\"configuration\":{\"type\":\"Labelled\",\"states\":[\"False\",\"True\"],"
            + "\"table\":{\"type\":\"Manual\",\"probabilities\":[[0.8],[0.2]]}}},"
            + "{\"id\":\"Wet\",\"configuration\":{\"type\":\"Labelled\",\"states\":[\"False\",\"True\"],"
            + "\"table\":{\"type\":\"Manual\",\"probabilities\":[[0.9,0.2],[0.1,0.8]]}}}],"
            + "\"links\":[{\"parent\":\"Rain\",\"child\":\"Wet\"}]}],"
            + "\"dataSets\":[{\"id\":\"Case 1\",\"observations\":[{\"network\":\"net\",\"node\":\"Wet\","
            + "\"entries\":[{\"value\":\"True\",\"weight\":1}]}]}]}}";

    /**
     * Reads the calculated probability of one state of a node in network "net" under the data set
     * "Case 1".
     */
    static double p(Model model, String node, String state) {
        Network net = model.getNetwork("net");
        return model.getDataSet("Case 1").getCalculationResult(net.getNode(node)).getResultValue(state).getValue();
    }

    @Test
    void modelLoadsCalculatesSavesAndLoadsAgain() throws Exception {
        Path file = dir.resolve("garden.cmpx");
        Files.writeString(file, MODEL);
        Model model = Model.loadModel(file.toString());
        model.calculate();
        assertEquals(2.0 / 3, p(model, "Rain", "True"), 1e-5);
        // Wet is observed True, so its result for True must be 1.
        assertEquals(1.0, p(model, "Wet", "True"), 1e-6);

        Path saved = dir.resolve("saved.cmpx");
        model.save(saved.toString());
        Model again = Model.loadModel(saved.toString());
        assertEquals(2.0 / 3, p(again, "Rain", "True"), 1e-5, "results travel with the file");
        Network net = again.getNetwork("net");
        // Reaches the stored marginal for Rain in the reloaded model's result store; data point 1
        // is state True, because the states are listed as False, True.
        MarginalDataItem stored = (MarginalDataItem) again.getLogicModel().getMarginalDataStore()
                .getMarginalDataItemListForNode(net.getLogicNetwork(), net.getNode("Rain").getLogicNode()).getMarginalDataItems().get(0);
        assertEquals("Case 1", stored.getScenarioName());
        assertEquals(2.0 / 3, ((DataPoint) stored.getDataset().getDataPoints().get(1)).getValue(), 1e-5, "and into the program's result store");
        again.calculate();
        assertEquals(2.0 / 3, p(again, "Rain", "True"), 1e-5, "and calculate the same again");
        // The link survives the reload, so Wet still has Rain as its parent.
        assertEquals("Rain", again.getNetwork("net").getNode("Wet").getParents().get(0).getId());
    }

    /** A second network takes Rain's posterior through a link between networks; Level is Normal(0, 1) or Normal(10, 1) by it. */
    @Test
    void linkedNetworkWithPartitionedExpressionCalculates() throws Exception {
        JSONObject json = new JSONObject(MODEL);
        JSONObject jm = json.getJSONObject("model");
        // RainIn is an input node of the second network, and Level's expression is chosen by
        // RainIn's state. With P(True) = 2/3, Level's mean is 1/3 × 0 + 2/3 × 10 = 20/3.
        jm.getJSONArray("networks").put(new JSONObject("{\"id\":\"net2\",\"nodes\":["
                + "{\"id\":\"RainIn\",\"configuration\":{\"type\":\"Labelled\",\"states\":[\"False\",\"True\"],\"input\":true}},"
                + "{\"id\":\"Level\",\"configuration\":{\"type\":\"ContinuousInterval\",\"simulated\":true,"
                + "\"table\":{\"type\":\"Partitioned\",\"partitions\":[\"RainIn\"],\"expressions\":[\"Normal(0, 1)\",\"Normal(10, 1)\"]}}}],"
                + "\"links\":[{\"parent\":\"RainIn\",\"child\":\"Level\"}]}"));
        // A model-level link feeds Rain's posterior in "net" into RainIn in "net2".
        jm.put("links", new JSONArray("[{\"sourceNetwork\":\"net\",\"sourceNode\":\"Rain\",\"targetNetwork\":\"net2\",\"targetNode\":\"RainIn\"}]"));
        Model model = Model.createModel(json);
        // The first pass checks the model in memory; on the null pass the model is saved and
        // loaded again, so the same checks run on the reloaded copy.
        for (Model m : new Model[]{model, null}) {
            if (m == null) {
                Path saved = dir.resolve("linked.cmpx");
                model.save(saved.toString());
                m = Model.loadModel(saved.toString());
            }
            m.calculate();
            DataSet ds = m.getDataSet("Case 1");
            Network net2 = m.getNetwork("net2");
            assertEquals(2.0 / 3, ds.getCalculationResult(net2.getNode("RainIn")).getResultValue("True").getValue(), 1e-4);
            // The wide tolerance allows for simulation noise, since Level is a simulated
            // continuous node.
            assertEquals(20.0 / 3, m.getLogicModel().getMarginalDataItem(ds.getLogicScenario(), net2.getLogicNetwork(),
                    net2.getNode("Level").getLogicNode()).getMeanValue(), 0.2);
            assertEquals("Rain", net2.getNode("RainIn").getParents().get(0).getId());
        }
    }

    @Test
    void calculatorRunsTheModelOnCases() throws Exception {
        Path model = dir.resolve("garden.cmpx");
        Files.writeString(model, MODEL);
        Path data = dir.resolve("cases.csv");
        // Three cases: Wet True, Wet False, and a blank Wet, which carries no observation. For
        // "dry", P(Rain=True | Wet=False) = 0.2 × 0.2 / (0.2 × 0.2 + 0.8 × 0.9) = 0.04 / 0.76; for
        // "none" it is the prior, 0.2.
        Files.writeString(data, "Case,Wet\nwet,True\ndry,False\nnone,\n");
        Path out = dir.resolve("out.csv");
        Calculator calculator = new Calculator().withModel(model.toString()).withData(data.toString()).savingTo(out.toString());
        // The calculator's transcript becomes the failure message if it does not return OK.
        assertEquals(Calculator.OK, calculator.execute(), calculator.getTranscript());
        List<String> lines = Files.readAllLines(out);
        assertEquals("Case,Network,Node,State,Probability", lines.get(0));
        assertEquals(2.0 / 3, probability(lines, "wet,net,Rain,True"), 1e-5);
        assertEquals(0.04 / 0.76, probability(lines, "dry,net,Rain,True"), 1e-5);
        assertEquals(0.2, probability(lines, "none,net,Rain,True"), 1e-5);
        // The case data sets exist only while the calculator runs.
        assertTrue(calculator.getModel().getDataSet("wet") == null, "the cases are removed from the model again");
    }

    static double probability(List<String> lines, String prefix) {
        // Takes the first line that starts with the prefix and a comma, and parses the rest of
        // that line as the probability; a missing line makes orElseThrow fail the test.
        return lines.stream().filter(l -> l.startsWith(prefix + ",")).mapToDouble(l -> Double.parseDouble(l.substring(prefix.length() + 1)))
                .findFirst().orElseThrow();
    }

    @Test
    void badModelJsonIsRefused() {
        // Each of these is refused: JSON with no "model" object, a link to the unknown node "Dry",
        // and a Wet table with one column although its parent Rain has two states.
        assertThrows(ModelException.class, () -> Model.createModel(new JSONObject("{\"nodes\":[]}")));
        assertThrows(ModelException.class, () -> Model.createModel(new JSONObject(MODEL.replace("\"child\":\"Wet\"", "\"child\":\"Dry\""))));
        assertThrows(ModelException.class, () -> Model.createModel(new JSONObject(MODEL.replace("[[0.9,0.2],[0.1,0.8]]", "[[0.9],[0.1]]"))));
    }

    @Test
    void xmlFormHoldsTheSameJson() throws Exception {
        JSONObject json = Model.createModel(new JSONObject(MODEL)).toJson();
        // Converting the model's JSON to XML and back gives similar JSON, and a model built from
        // that form still has Case 1's single observation.
        assertTrue(json.similar(XMLAdapter.xmlToJson(XMLAdapter.toXMLString(json))));
        DataSet ds = Model.createModel(XMLAdapter.xmlToJson(XMLAdapter.toXMLString(json))).getDataSet("Case 1");
        assertEquals(1, ds.getObservations().size());
    }
}

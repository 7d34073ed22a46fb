/*
 * Builds small saved models for the command-line tools' tests. testProduct must run first: it
 * writes a product.json naming the test product into the given folder, initialises Config with
 * that folder, and turns off Model.checkMonitorsOpen. simulated and labelled each start from an
 * empty model, add one node to its first extended network, build a questionnaire from that network
 * and save the model to the given path.
 */
package uk.co.weltevik.minervaapps.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.questionnaire.Question;
import uk.co.weltevik.minerva.model.questionnaire.Questionnaire;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;

/** Small models for the command-line tools' tests, made with the test product (which runs headless). */
public class ToolModels {

	public static void testProduct(Path dir) throws Exception {
		Files.writeString(dir.resolve("product.json"), "{\"id\": \"TEST_PRODUCT_ID\"}");
		Config.init(new String[] { "--directoryProduct", dir.toString() });
		Model.checkMonitorsOpen = false;
	}

	/** A simulated interval node whose question neither follows its states nor has answers. */
	public static void simulated(String file) throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		ContinuousIntervalEN c = ebn.addContinuousIntervalNode("c", "Loss");
		c.setSimulationNode(true);
		c.setExpression(ExpressionParser.parseFunctionFromString("Normal(5, 4)", null, false));
		Questionnaire q = Model.createQuestionnaireFromExtendedBN(ebn);
		m.addQuestionnaire(q);
		Question qc = (Question) q.getQuestions().get(0);
		// Turning syncing off and clearing the answers leaves this question out of step with the
		// node's states. BatchModelOperationFSQTest expects the batch tool to set syncing back on
		// and give the question one answer per state.
		qc.setSyncAnswersToNodeStates(false);
		qc.setAnswers(new ArrayList());
		m.save(file);
	}

	/** A labelled node with its question. */
	public static void labelled(String file) throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		LabelledEN a = ebn.addLabelledNode("a", "A");
		DataSet ds = new DataSet();
		ds.addLabelledDataPoint("x");
		ds.addLabelledDataPoint("y");
		a.createExtendedStates(ds);
		m.addQuestionnaire(Model.createQuestionnaireFromExtendedBN(ebn));
		m.save(file);
	}
}
